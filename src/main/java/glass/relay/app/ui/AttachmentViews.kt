/*
 * Lets the chat screen attach photos, documents and camera shots, and draws the attachments both
 * before and after they are sent. rememberAttachDoors ties three system launchers to an
 * AttachmentQueue and hands back one callback that AttachButton calls with the chosen door, after
 * a one-time explaining dialog. Picks waiting to go show in PendingRow, and attachments already
 * sent show in SentSquares. Both rows draw each item through SquareFace and load thumbnails off
 * the main thread through thumbnailOf. Upload progress and refusals from AttachmentUpload become a
 * badge, a caption and a colour. A tap either retries the upload or opens the original file
 * through a FileProvider uri.
 */
package glass.relay.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image as ImageIcon
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import glass.relay.app.R
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.Presenters
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.attach.Attachment
import glass.relay.bridge.attach.AttachmentBadge
import glass.relay.bridge.attach.AttachmentKind
import glass.relay.bridge.attach.AttachmentKinds
import glass.relay.bridge.attach.AttachmentRefusal
import glass.relay.bridge.attach.AttachmentState
import glass.relay.bridge.attach.AttachmentUpload
import glass.relay.bridge.attach.AttachmentWord
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

// the attachment squares — 56 dp cached thumbs with a small status badge.
private const val SQUARE = 56

/**
 * The launchers behind the attach doors. The returned callback opens the picker or camera
 * for a door, once the queue allows another pick; whatever comes back is added to [queue].
 */
@Composable
fun rememberAttachDoors(queue: AttachmentQueue): (AttachDoor) -> Unit {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Each launcher's result is handled on Dispatchers.IO in the remembered scope, so reading and
  // copying what was picked never blocks composition.
  val picker =
    rememberTrackedLauncher(
      "picker.photos.chat",
      ActivityResultContracts.PickMultipleVisualMedia(),
    ) { list ->
      scope.launch(Dispatchers.IO) { addPhotosToQueue(list, queue, context) }
    }
  val files =
    rememberTrackedLauncher("picker.files.chat", ActivityResultContracts.OpenMultipleDocuments()) {
      list ->
      scope.launch(Dispatchers.IO) { addFilesToQueue(list, queue) }
    }

  // The camera writes to a file we name; its path is kept here across the round trip.
  val pending = rememberSaveable { mutableStateOf<String?>(null) }
  // The result callback reads the saved path and clears it before it handles the shot, so a later
  // result cannot reuse a stale target. If no path was saved, the result is dropped.
  val camera =
    rememberSystemCamera("picker.camera.chat", { taken ->
      val target = pending.value?.let(::File)
      pending.value = null
      target?.let { scope.launch(Dispatchers.IO) { saveCameraPhoto(taken, it, queue) } }
    })

  // Keyed only on queue, so the same lambda survives recompositions. It is rebuilt only when a
  // different queue is passed in.
  return remember(queue) {
    { door: AttachDoor ->
      queue.clearLimit()
      // When the queue refuses another pick, nothing launches at all and the tap is silently
      // ignored here.
      if (queue.mayPick()) {
        when (door) {
          AttachDoor.Photos ->
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
          AttachDoor.Files -> files.launch(AttachmentKinds.all.toTypedArray())
          AttachDoor.Camera -> {
            // Shots go under cacheDir/camera, and mkdirs makes the folder on first use. The
            // millisecond timestamp gives each shot its own name, for example
            // shot-1700000000000.jpg.
            val dir = File(context.cacheDir, "camera").apply { mkdirs() }
            val target = File(dir, "shot-${System.currentTimeMillis()}.jpg")
            // The path must be saved before launch, because the camera app writes to the uri and
            // only the saved path tells the callback where to read the result.
            pending.value = target.path
            try {
              // Without a camera app, launch throws ActivityNotFoundException, and the saved path
              // is dropped so no later result picks it up.
              camera.launch(sharedUri(context, target))
            } catch (e: ActivityNotFoundException) {
              // no camera app to take the shot
              pending.value = null
            }
          }
        }
      }
    }
  }
}

/** Whether the phone has any camera. */
fun hasCamera(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/**
 * The attach control: a 44dp clip that opens a small menu of the doors. Until [explained],
 * a picked door first shows a dialog; confirming it calls [onExplained] and then [onDoor].
 */
@Composable
fun AttachButton(explained: Boolean, onExplained: () -> Unit, onDoor: (AttachDoor) -> Unit) {
  val context = LocalContext.current
  // menu holds whether the dropdown is open. explain holds the door waiting on the dialog, and
  // null means no dialog.
  val menu = remember { mutableStateOf(false) }
  val explain = remember { mutableStateOf<AttachDoor?>(null) }
  val label = stringResource(R.string.attach_label)
  Box {
    Box(
      modifier =
        Modifier
          .size(44.dp)
          .tapClickable(
            "chat.attach",
            ControlKind.SET,
            contentDescription = label,
            role = Role.Button,
            onClick = { menu.value = true },
          ).semantics { contentDescription = label },
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.Outlined.AttachFile,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = Palette.inkMid,
      )
    }
    DropdownMenu(
      expanded = menu.value,
      onDismissRequest = { menu.value = false },
      containerColor = Palette.raised,
    ) {
      // until the doors are explained, a pick asks first
      val pick: (AttachDoor) -> Unit = { door ->
        menu.value = false
        if (explained) {
          onDoor(door)
        } else {
          explain.value = door
        }
      }
      DropdownMenuItem(
        text = { Text(stringResource(R.string.attach_photos)) },
        onClick = { pick(AttachDoor.Photos) },
      )
      DropdownMenuItem(
        text = { Text(stringResource(R.string.attach_files)) },
        onClick = { pick(AttachDoor.Files) },
      )
      // camera rides the menu only where the phone has one.
      if (hasCamera(context)) {
        DropdownMenuItem(
          text = { Text(stringResource(R.string.attach_camera)) },
          onClick = { pick(AttachDoor.Camera) },
        )
      }
    }
  }
  // The dialog shows for as long as explain holds a door. Dismissing it by either button or by
  // tapping outside clears the door, and no door opens.
  explain.value?.let { door ->
    TrackAlert("alert.attach_button.attach_explain_title")
    AlertDialog(
      onDismissRequest = { explain.value = null },
      confirmButton = {
        TrackedTextButton("chat.attach.attach_button.attach_explain_ok", ControlKind.CONSENT, {
          // The order matters here. The dialog is closed, then onExplained lets the caller mark
          // the doors as explained, then the remembered door opens, so later picks skip the
          // dialog.
          explain.value = null
          onExplained()
          onDoor(door)
        }) {
          Text(stringResource(R.string.attach_explain_ok))
        }
      },
      dismissButton = {
        TrackedTextButton("chat.attach_button.attach_explain_not_now", ControlKind.GO, { explain.value = null }) {
          Text(stringResource(R.string.attach_explain_not_now))
        }
      },
      icon = { Icon(imageVector = Icons.Outlined.AttachFile, contentDescription = null) },
      title = { Text(stringResource(R.string.attach_explain_title)) },
      text = { Text(stringResource(R.string.attach_explain_body)) },
      containerColor = Palette.raised,
    )
  }
}

/** A one-line notice for a refused attachment; faults show in the live colour. */
@Composable
fun AttachLimitLine(refusal: AttachmentRefusal) {
  // isFault picks both the colour and the icon: a warning triangle in the live colour for faults,
  // and a circled mark in the mid ink for other refusals.
  val color = if (refusal.isFault) Palette.live else Palette.inkMid
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    Icon(
      imageVector = if (refusal.isFault) Icons.Outlined.ReportProblem else Icons.Outlined.ErrorOutline,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = color,
    )
    Text(refusalWords(refusal), style = RelayType.meta, color = color)
  }
}

/** The picks waiting to be sent — a 56dp square per attachment with an ✕ at its corner. */
@Composable
fun PendingRow(
  pending: List<AttachmentQueue.Pending>,
  queue: AttachmentQueue,
) {
  Row(
    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp, end = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Keying by id keeps each square's state, including its thumbnail load, tied to its own pick.
    // Removing one item then does not hand its state to the item that slides into its place.
    for (p in pending) key(p.id) {
      val removeLabel = stringResource(R.string.attach_remove, p.attachment.name)
      // room for the ✕ that hangs over the square's corner
      Box(modifier = Modifier.padding(top = 6.dp, end = 6.dp)) {
        SquareFace(p.attachment, queue.thumbnailOf(p.id))
        // The touch target is 28dp (44 − 16) and is pushed 10dp up and right past the corner. Only
        // the 22dp dark circle inside it is drawn, so the visible ✕ stays small while the tap area
        // is larger.
        Box(
          modifier =
            Modifier
              .align(Alignment.TopEnd)
              .offset(x = 10.dp, y = (-10).dp)
              .size(44.dp - 16.dp)
              .tapClickable(
                "chat.attach.pending_row",
                ControlKind.DELETE,
                p.id,
                contentDescription = removeLabel,
                role = Role.Button,
                onClick = { queue.remove(p.id) },
              ).semantics { contentDescription = removeLabel },
          contentAlignment = Alignment.Center,
        ) {
          Box(
            modifier = Modifier.size(22.dp).clip(CircleShape).background(Palette.ink),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              imageVector = Icons.Outlined.Close,
              contentDescription = null,
              modifier = Modifier.size(14.dp),
              tint = Palette.ground,
            )
          }
        }
      }
    }
  }
}

/** Keys its content by [id], so a removed pick takes its own state with it. */
@Composable
private fun key(id: String, content: @Composable () -> Unit) {
  // Delegates straight to the runtime key, which keeps each item's state separate.
  androidx.compose.runtime.key(id) { content() }
}

/**
 * The sent attachment squares. Tapping one opens its original file, or calls [onMissing] when
 * the original is gone; a failed square with a retryable refusal retries instead.
 */
@Composable
fun SentSquares(
  attachments: List<Attachment>,
  uploads: Map<String, AttachmentUpload>,
  queue: AttachmentQueue?,
  onMissing: () -> Unit,
) {
  val context = LocalContext.current
  Row(
    modifier = Modifier.horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Only attachments whose isVisible is true get a square, and the rest are skipped entirely.
    val image = attachments.filter { it.isVisible }
    for (a in image) {
      // uploads is keyed by attachment id. An attachment with no entry has no caption and no
      // badge, and its square is not dimmed.
      val up = uploads[a.id]
      // a refusal's words win over the progress word
      val caption: String? =
        up?.let { upload -> upload.failure?.let { refusalWords(it) } ?: upload.word?.let { wordFor(it) } }
      Column(
        modifier =
          Modifier
            .width(78.dp)
            .tapClickable(
              "chat.attach.sent_squares",
              ControlKind.LEAVE,
              a.id,
              role = Role.Button,
              onClick = {
                val retryable = up?.state == AttachmentState.Failed && up.refusal?.isRetryable == true
                if (retryable) queue?.retry(a.id) else {
                  // When queue is null, original is null too, so a non-retryable tap always calls
                  // onMissing.
                  val original = queue?.originalFile(a.id)
                  if (original == null) onMissing() else openAttachment(context, original, a.mime)
                }
              },
            ).semantics { contentDescription = listOfNotNull(a.name, caption).joinToString(", ") },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        Box(contentAlignment = Alignment.TopStart) {
          // Only a Gone state dims the face. Every other state draws it at full strength.
          SquareFace(a, queue?.thumbnailOf(a.id), dim = up?.state == AttachmentState.Gone)
          if (up != null) Badge(up, Modifier.align(Alignment.BottomEnd).padding(3.dp))
        }
        if (caption != null) {
          Text(
            text = caption,
            style = RelayType.meta,
            color = if (up?.isFault == true) Palette.live else Palette.inkMid,
            textAlign = TextAlign.Center,
          )
        }
      }
    }
  }
}

/** The shared 56dp square: the cached thumb, or a type icon on a quiet card. */
@Composable
private fun SquareFace(
  a: Attachment,
  thumb: ImageBitmap?,
  dim: Boolean = false,
) {
  val shape = RoundedCornerShape(10.dp)
  Box(
    modifier =
      Modifier
        .size(SQUARE.dp)
        .alpha(if (dim) 0.4f else 1f)
        .clip(shape)
        .border(1.dp, Palette.line, shape)
        .background(Palette.raised),
    contentAlignment = Alignment.Center,
  ) {
    // A thumbnail fills the square and is cropped to it, so a non-square picture loses its edges
    // and is not letterboxed.
    if (thumb != null) {
      Image(
        bitmap = thumb,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
      )
    } else {
      Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Icon(
          imageVector = if (a.kind == AttachmentKind.Photo) Icons.Outlined.ImageIcon else Icons.Outlined.Description,
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = Palette.inkMid,
        )
        // An empty extensionLabel draws nothing under the icon, and a long label is cut to one
        // line.
        if (a.extensionLabel.isNotEmpty()) {
          Text(
            text = a.extensionLabel,
            style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
            color = Palette.inkMid,
            maxLines = 1,
          )
        }
      }
    }
  }
}

/** The progress/result badge over a square's face. */
@Composable
private fun Badge(
  up: AttachmentUpload,
  modifier: Modifier,
) {
  val badge = up.badge
  when {
    // None and Dimmed draw no badge at all. Dimming comes from SquareFace's alpha instead.
    badge == AttachmentBadge.None || badge == AttachmentBadge.Dimmed -> {}
    badge is AttachmentBadge.Ring -> {
      val line = Palette.line
      val ink = Palette.inkMid
      val ground = Palette.ground
      Canvas(modifier = modifier.size(18.dp)) {
        drawCircle(color = ground.copy(alpha = 0.7f))
        // The arc box is inset by one stroke width on each side. On the 18dp canvas with a 2dp
        // stroke, the arcs are laid out in a 14dp box at offset (2, 2).
        val stroke = 2.dp.toPx()
        val bounds = Size(size.width - stroke * 2, size.height - stroke * 2)
        // The full 360° arc in the line colour is the track that the progress arc is drawn over.
        drawArc(line, 0f, 360f, false, Offset(stroke, stroke), bounds, style = Stroke(width = 2.dp.toPx()))
        drawArc(
          ink,
          -90f,
          badge.fraction.coerceAtLeast(0.02).toFloat() * 360f,
          false,
          Offset(stroke, stroke),
          bounds,
          style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
        )
      }
    }
    else -> {
      val glyph =
        when (badge) {
          AttachmentBadge.Done -> Icons.Filled.CheckCircle
          AttachmentBadge.Seen -> Icons.Outlined.Visibility
          else -> Icons.Outlined.ReportProblem
        }
      Box(
        modifier = modifier.size(18.dp).clip(CircleShape).background(Palette.ground.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
      ) {
        // The colour comes from the upload's isFault, not from the badge, so a Done or Seen glyph
        // would also turn the live colour if the upload reported a fault.
        val hue = if (up.isFault) Palette.live else Palette.inkMid
        Icon(
          imageVector = glyph,
          contentDescription = null,
          modifier = Modifier.size(15.dp),
          tint = hue,
        )
      }
    }
  }
}

/**
 * Starts at null and loads the thumbnail on Dispatchers.IO. The load restarts whenever the queue
 * or the id changes, and the value stays null until the load finishes or when there is no
 * thumbnail.
 */
@Composable
private fun AttachmentQueue.thumbnailOf(id: String): ImageBitmap? = produceState<ImageBitmap?>(null, this, id) { value = withContext(Dispatchers.IO) { thumbnail(id)?.asImageBitmap() } }.value

/**
 * Maps each refusal to its string resource. The when is used as a value, so it must cover every
 * refusal, and adding a new one means adding its string here.
 */
@Composable
fun refusalWords(refusal: AttachmentRefusal): String =
  stringResource(
    when (refusal) {
      AttachmentRefusal.BadKind -> R.string.attach_refusal_bad_kind
      AttachmentRefusal.TooManyPages -> R.string.attach_refusal_too_many_pages
      AttachmentRefusal.CouldNotOpen -> R.string.attach_refusal_could_not_open
      AttachmentRefusal.SendFailed -> R.string.attach_refusal_send_failed
      AttachmentRefusal.OutOfSpace -> R.string.attach_refusal_out_of_space
      AttachmentRefusal.NeedsUpdate -> R.string.attach_refusal_needs_update
    },
  )

/**
 * The same mapping for the progress words shown as captions under sent squares.
 */
@Composable
private fun wordFor(word: AttachmentWord): String =
  stringResource(
    when (word) {
      AttachmentWord.Sending -> R.string.attach_word_sending
      AttachmentWord.Sent -> R.string.attach_word_sent
      AttachmentWord.Seen -> R.string.attach_word_seen
      AttachmentWord.Gone -> R.string.attach_word_gone
    },
  )

/** A FileProvider uri for [file], for handing to other apps. */
fun sharedUri(
  context: Context,
  file: File,
): Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)

/** Opens an attachment's original in another app through a chooser, granting read access to its uri only. */
fun openAttachment(
  context: Context,
  file: File,
  mime: String,
) {
  // The grant flag lets the receiving app read only this one content uri. No other file access is
  // given.
  val view =
    Intent(Intent.ACTION_VIEW)
      .setDataAndType(sharedUri(context, file), mime)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  try {
    // NEW_TASK allows the chooser to start even when the context is not an Activity. If no app can
    // view the type, the exception is caught and the tap does nothing.
    Presenters.share("picker.share.attachment", context, Intent.createChooser(view, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  } catch (e: ActivityNotFoundException) {
    // no app will take it
  }
}
