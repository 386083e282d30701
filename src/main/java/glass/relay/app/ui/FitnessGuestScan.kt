/*
 * Runs the guided photo capture for a fitness scan and the screens that follow it, then shows a
 * guest's result and shares a scan as a poster. ScanFlow keeps one ScanStep state: Shot steps walk
 * the list from ScanShot.shots, and each picture is added to a photo list. Once the last shot is
 * taken or a shot is skipped, the photos go to sendScanPhotos together with the raw step state.
 * The column then draws whatever non-Shot step that state holds. ScanShareSheet renders a poster
 * from the scan and an optional photo supplied by a suspend lambda such as scanPhoto, and
 * sharePoster writes that poster to the cache before opening the system share chooser.
 */
package glass.relay.app.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessibilityNew
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.fitness.runFitnessAwait
import glass.relay.app.telemetry.Presenters
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.TrackedSwitch
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.bridge.fitness.FitnessScan
import glass.relay.bridge.fitness.FitnessWire
import glass.relay.bridge.fitness.ScanPosterContent
import glass.relay.bridge.fitness.ScanShot
import glass.relay.bridge.fitness.photoIds
import glass.relay.bridge.steer.ControlKind
import glass.relay.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.NumberFormat
import java.util.Locale

/** The icon standing for a scan of the given kind. */
fun scanGlyph(kind: FitnessScan.Kind): ImageVector =
    if (kind == FitnessScan.Kind.Body) Icons.Outlined.AccessibilityNew else Icons.Outlined.Face

/** The body-fat line for a percentage value; null when there is no positive value. */
fun bodyFatLine(context: Context, bodyFat: Double?, locale: Locale = Locale.getDefault()): String? =
    bodyFat?.takeIf { it > 0.0 }?.let { fat ->
        val percent = NumberFormat.getPercentInstance(locale).apply {
            // Whole percentages print without a fraction, and others keep at most one digit.
            minimumFractionDigits = 0
            maximumFractionDigits = 1
        }
        // The percent formatter multiplies by 100, so the value is divided first; for example 18.4
        // becomes 0.184 and prints as "18.4%" in an English locale, and 20.0 prints as "20%".
        context.getString(R.string.fitness_body_fat, percent.format(fat / 100))
    }

/** Walks through the timed shots of a scan, then the sending, scoring and result steps. */
@Composable
fun ScanFlow(
    kind: FitnessScan.Kind,
    guest: Boolean,
    actions: FitnessActions,
    onScored: (FitnessScan, List<Bitmap>) -> Unit,
    onClose: () -> Unit,
) {
    // Back closes the whole flow from any step, including mid-capture and while sending.
    BackHandler { onClose() }
    // Guest and own scans report under different screen names.
    TrackScreen(if (guest) "cover.fitness.scan_guest" else "cover.fitness.scan")
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val shots = remember(kind) { ScanShot.shots(kind) }
    // The MutableState object is kept as well as the delegate so that sendScanPhotos can be handed
    // the state itself; a guest flow may open on the Ready consent step instead of the first shot,
    // as ScanShot.startsOnConsent decides.
    val stepState = remember {
        mutableStateOf<ScanStep>(if (ScanShot.startsOnConsent(guest)) ScanStep.Ready else ScanStep.Shot(0))
    }
    var step by stepState
    // Pictures build up in shot order and are cleared whenever capture restarts from shot 0.
    var photos by remember { mutableStateOf<List<Prepared>>(emptyList()) }
    val isBody = kind == FitnessScan.Kind.Body
    // Sending runs in the composition's scope, so it is cancelled if ScanFlow leaves the
    // composition.
    val send = { ready: List<Prepared> ->
        scope.launch { sendScanPhotos(ctx, isBody, ready, guest, actions, onScored, stepState) }
    }
    val glyph = scanGlyph(kind)

    // Copying the delegated step into a local value lets the type checks below smart-cast it.
    val s = step
    if (s is ScanStep.Shot) {
        // An index past the end of the list, for example any index when the list is empty, closes
        // the flow once and draws nothing.
        val shot = shots.getOrNull(s.index) ?: run {
            LaunchedEffect(Unit) { onClose() }
            return
        }
        // Keying on the index gives each shot a fresh TimedCapture, so its countdown state does
        // not carry over. Each picture is appended, and the next index is chosen until the last
        // one; with three shots, pictures at indexes 0 and 1 advance the step, and the third sends
        // all three.
        key(s.index) {
            TimedCapture(
                label = stringResource(when (shot.line) {
                    ScanShot.Line.Front -> R.string.fitness_front
                    ScanShot.Line.Back -> R.string.fitness_now_back
                    ScanShot.Line.Face -> R.string.fitness_just_you
                }),
                seconds = shot.seconds,
                lens = shot.lens,
                // A skippable shot sends what has been taken so far.
                onSkip = if (shot.skippable) { { send(photos) } } else null,
                onShot = { picture ->
                    photos = photos + picture
                    if (s.index + 1 < shots.size) step = ScanStep.Shot(s.index + 1)
                    else send(photos)
                },
                onClose = onClose,
            )
        }
        // Capture takes the whole screen, so the status column below is not drawn during a Shot
        // step.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.ground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A Shot step has already returned above, so that branch does nothing.
        when (s) {
            is ScanStep.Ready -> {
                // The two weighted spacers keep the header and text centred vertically and push
                // the buttons to the bottom.
                Spacer(Modifier.weight(1f))
                FitnessSheetHeader(stringResource(R.string.fitness_friends_scan), Icons.Outlined.PersonAddAlt)
                Text(
                    stringResource(R.string.fitness_friend_ok),
                    style = RelayType.headline.copy(fontWeight = RelayType.body.fontWeight),
                    color = Palette.inkMid, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.weight(1f))
                // Starting clears any earlier pictures before the first shot.
                FitnessPrimary("fitness.guest.ready", ControlKind.CONSENT, stringResource(R.string.fitness_friend_ready), focus = true) {
                    photos = emptyList()
                    step = ScanStep.Shot(0)
                }
                PlainWord("fitness.guest.close", ControlKind.GO, stringResource(R.string.fitness_close), onClose)
            }
            is ScanStep.Sending ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { FitnessWaiting(stringResource(if (isBody) R.string.fitness_sending_photos else R.string.fitness_sending_photo)) }
            is ScanStep.Scoring ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { FitnessWaiting(stringResource(if (isBody) R.string.fitness_scoring else R.string.fitness_looking_closely)) }
            is ScanStep.Done ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { FitnessDone(stringResource(R.string.fitness_scored)) }
            is ScanStep.Failed -> {
                Spacer(Modifier.weight(1f))
                FitnessSheetHeader(stringResource(R.string.fitness_not_scored), glyph)
                FitnessFault(s.sentence)
                Spacer(Modifier.weight(1f))
                // Retrying clears the photo list; otherwise pictures from the failed attempt would
                // be sent again together with the new ones.
                FitnessPrimary("fitness.scan.retry", ControlKind.CONSENT, stringResource(R.string.fitness_try_again), focus = true) {
                    photos = emptyList()
                    step = ScanStep.Shot(0)
                }
                PlainWord("fitness.scan.failed_close", ControlKind.GO, stringResource(R.string.fitness_close), onClose)
            }
            is ScanStep.Shot -> Unit
        }
    }
}

/** A plain full-width text button. */
@Composable
private fun PlainWord(verb: String, kind: ControlKind, text: String, onClick: () -> Unit) {
    // The 44 dp minimum height keeps the text a comfortable tap target, and each tap is reported
    // through tapClickable under the given verb.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .let { it.tapClickable(verb, kind, role = Role.Button, onClick = onClick) },
        contentAlignment = Alignment.Center,
    ) { Text(text, style = RelayType.body, color = Palette.inkMid) }
}

/** Bottom sheet with a guest's scan result, its first photo and a share action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestResultSheet(guest: GuestScan, onClose: () -> Unit) {
    // The share sheet is drawn outside this ModalBottomSheet, so it opens as a second sheet while
    // the result stays beneath it.
    var share by remember { mutableStateOf(false) }
    TrackScreen("sheet.fitness.guest_result")
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.ground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                TrackedTextButton("fitness.scan_done", ControlKind.GO, onClose) {
                    Text(stringResource(R.string.fitness_close))
                }
                Spacer(Modifier.weight(1f))
                ShareGlyph("fitness.guest_result.share") { share = true }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Palette.surface),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.PersonAddAlt, null, modifier = Modifier.size(20.dp), tint = Palette.ink)
                    }
                    Text(stringResource(R.string.fitness_friend_not_kept), style = RelayType.body, color = Palette.inkMid)
                }
                // Only the first image is shown, and nothing is drawn when the guest scan has no
                // images.
                guest.images.firstOrNull()?.let { img ->
                    Image(
                        bitmap = img.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .clip(RoundedCornerShape(24.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                ScanReport(guest.scan, guest.scan.kind)
            }
        }
    }
    // The photo lambda returns the image already held in memory, so a guest share fetches nothing.
    if (share) {
        ScanShareSheet(
            scan = guest.scan,
            photo = { guest.images.firstOrNull() },
            onClose = { share = false },
            guest = true,
        )
    }
}

/** A 44 dp share icon button. */
@Composable
fun ShareGlyph(id: String, onClick: () -> Unit) {
    // The same label goes to tracking and to the semantics description, because the icon itself
    // has no description.
    val label = stringResource(R.string.fitness_share)
    Box(
        modifier = Modifier
            .size(44.dp)
            .let { it.tapClickable(id, ControlKind.LEAVE, role = Role.Button, label = label, onClick = onClick) }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Outlined.Share, null, modifier = Modifier.size(20.dp), tint = Palette.ink) }
}

/** Fetches and decodes the first photo of a scan; null when there is none. */
suspend fun scanPhoto(actions: FitnessActions, scan: FitnessScan): Bitmap? {
    // Each missing piece ends the fetch with null: no photo id, no command built for that id, or
    // no bytes in the result.
    val id = scan.photoIds.firstOrNull() ?: return null
    val cmd = FitnessWire.photo(id) ?: return null
    val result = runFitnessAwait(actions.run, cmd)
    val data = result.photoData ?: return null
    // Decoding happens off the main thread, and decodeByteArray also yields null for bytes it
    // cannot decode.
    return withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(data, 0, data.size) }
}

/** Bottom sheet previewing a scan poster, with an opt-in photo, and sharing it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanShareSheet(scan: FitnessScan, photo: suspend () -> Bitmap?, onClose: () -> Unit, guest: Boolean = false) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The photo is included by default once one exists.
    var includePhoto by remember { mutableStateOf(true) }
    var scanPhoto by remember { mutableStateOf<Bitmap?>(null) }
    var poster by remember { mutableStateOf<Bitmap?>(null) }
    val words = PosterWords.of(ctx, scan)
    // The photo is loaded once for each scan id, not on every recomposition.
    LaunchedEffect(scan.id) { scanPhoto = photo() }
    // The poster is rendered again whenever the photo arrives or the switch changes. The first
    // render runs while scanPhoto is still null, so a poster without a photo appears first and is
    // replaced once the photo loads.
    LaunchedEffect(scanPhoto, includePhoto) {
        poster = withContext(Dispatchers.Default) { ScanPosterArt.render(ctx, ScanPosterContent.of(scan), words, if (includePhoto) scanPhoto else null) }
    }
    TrackScreen(if (guest) "sheet.fitness.guest_share" else "sheet.fitness.scan_share")
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.raised,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Nothing is previewed until the first render finishes.
            poster?.let { card ->
                Image(
                    bitmap = card.asImageBitmap(),
                    contentDescription = stringResource(R.string.fitness_poster),
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .border(1.dp, Palette.line, RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
            // The switch is offered only after a photo has loaded, because there is nothing to
            // include before then.
            if (scanPhoto != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.fitness_include_photo), style = RelayType.body, color = Palette.ink, modifier = Modifier.weight(1f))
                    TrackedSwitch("fitness.scan.include_photo", ControlKind.CONSENT, includePhoto, onCheckedChange = { includePhoto = it }, colors = SwitchDefaults.colors(checkedThumbColor = Palette.ground, checkedTrackColor = Palette.ink))
                }
            }
            // The share button exists only once a poster exists, and it shares the card rendered
            // at that moment.
            poster?.let { card ->
                val title = stringResource(R.string.fitness_my_scan)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.ink)
                        .let {
                            it.tapClickable("fitness.scan_poster_share", ControlKind.LEAVE, role = Role.Button) {
                                // Sharing is launched in the sheet's scope because it suspends for
                                // file work.
                                scope.launch { sharePoster(ctx, card, title) }
                            }
                        },
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Share, null, modifier = Modifier.size(20.dp), tint = Palette.ground)
                    Text(stringResource(R.string.fitness_share), style = RelayType.button, color = Palette.ground)
                }
            }
        }
    }
}

/** Writes the poster to the cache and opens the share chooser for it. */
internal suspend fun sharePoster(ctx: Context, poster: Bitmap, title: String) {
    // The file is written on the IO dispatcher, and any failure there, such as a write error,
    // leaves file null so the function returns without sharing.
    val file = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(ctx.cacheDir, "scan-poster")
            dir.mkdirs()
            // Old files are removed so the folder holds only the newest poster, which is always
            // written under the same fixed name.
            dir.listFiles()?.forEach { it.delete() }
            val out = File(dir, "Scan.png")
            // The quality value is ignored for PNG, which is lossless.
            out.outputStream().use { poster.compress(Bitmap.CompressFormat.PNG, 100, it) }
            out
        }.getOrNull()
    } ?: return
    // The receiving app gets a URI for the file produced by sharedUri, not a file path.
    val uri = sharedUri(ctx, file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TITLE, title)
        // The URI is also put in clipData so that the read-permission flag covers it for the app
        // that receives the intent.
        clipData = ClipData.newRawUri(title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Errors while building or presenting the chooser are swallowed, so a failed share does
    // nothing visible.
    runCatching {
        // NEW_TASK lets the chooser start even when ctx is not an activity.
        val chooser = Intent.createChooser(send, null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Presenters.share("sheet.fitness.scan_poster_share", ctx, chooser)
    }
}
