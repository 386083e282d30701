/*
 * Shows a card's preview block as a tappable 200dp window with a title row, and can expand the
 * same preview into a full-screen dialog. PreviewBlock holds the only UI state, the `open` flag,
 * which the tap sets and both Back and Close clear. PreviewWindow picks what to draw from the
 * preview's type. For a pad it runs ticket on the IO dispatcher to ask the box door for the served
 * address, then routes the Open ticket by look to PadVideo, PadDocument or FencedWeb. In the
 * dialog, a keeper from LocalKeeper is asked once per opening and may add a Keep control.
 */
package glass.relay.app.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Presenters
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.Card
import glass.relay.bridge.conversation.CardPreview
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.steer.ControlKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Previews for a card's preview block: a small window inside the card and the same window
// full screen. Pages load over HTTPS from pad.relay.invalid/<path>, behind the Fence client.

private const val HOST = "pad.relay.invalid"

// The keeper the full-screen dialog builds its Keep control from; null where there is none.
val LocalKeeper = compositionLocalOf<Keeper?> { null }

// The preview window is the button; a place opens in a maps app, anything else opens the
// same window full screen.
@Composable
fun PreviewBlock(block: Card.Block.Preview, label: String?) {
    val context = LocalContext.current
    val preview = block.preview
    // Kept across recompositions; while true and the preview is non-null, the dialog below is
    // composed.
    var open by remember { mutableStateOf(false) }
    // Read during composition and passed as the tap's action label, while the semantics below
    // carry the block title as the description.
    val doing = stringResource(R.string.preview_opens_full_screen)
    Column(
        Modifier.fillMaxWidth()
            .tapClickable("preview.preview_block", ControlKind.ANSWER, label, label = doing, role = Role.Button) {
                // A place never sets open, so it never shows the dialog. A null preview does set
                // open, but the dialog also requires a non-null preview, so that tap shows
                // nothing.
                if (preview is CardPreview.Place) openPlace(context, preview, block.title)
                else open = true
            }
            .semantics {
                contentDescription = block.title
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clip and border use the same 10dp shape, so the window's content cannot draw past the
        // rounded corners; the window is drawn in its small form (false).
        Box(
            Modifier.fillMaxWidth().height(200.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, Palette.line, RoundedCornerShape(10.dp))
                .background(Palette.raised),
            contentAlignment = Alignment.Center,
        ) { PreviewWindow(preview, false) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon has no description of its own, since the clickable column already describes
            // itself with the title.
            Icon(glyph(preview), null, Modifier.size(16.dp), tint = Palette.inkMid)
            // weight(1f) gives the title all the leftover width, which keeps the arrow at the
            // row's end.
            Text(block.title, style = RelayType.rowTitle, color = Palette.ink, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), tint = Palette.inkMid)
        }
    }
    // The same preview in full, in a dialog that Back and Close both dismiss.
    if (open && preview != null) {
        // Recorded only while the dialog is in composition, i.e. while it is open.
        TrackScreen("dialog.preview.preview_block.close")
        // usePlatformDefaultWidth = false lets the dialog fill the screen width. Setting open to
        // false removes the dialog from composition, which also cancels its effects.
        Dialog(
            onDismissRequest = { open = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                Modifier.fillMaxSize().background(Palette.ground).statusBarsPadding(),
            ) {
                val close = stringResource(R.string.preview_close)
                // Read inside the dialog content; when it is null, no Keep control is built.
                val keeper = LocalKeeper.current
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .tapClickable(
                                "preview.preview_block.close",
                                ControlKind.GO,
                                label = close,
                                role = Role.Button,
                            ) { open = false }
                            .semantics { contentDescription = close },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.Close, null, tint = Palette.ink) }
                    Text(
                        block.title,
                        style = RelayType.rowTitle,
                        color = Palette.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Runs once each time the dialog opens.
                    LaunchedEffect(Unit) {
                        // The keeper is passed as read, which may be null.
                        askKeeper(keeper)
                    }
                    // A Keep control only for a pad the publisher allows keeping and the
                    // keeper's state knows.
                    val pad = (preview as? CardPreview.Pad)?.takeIf { it.canKeep }
                    // current is null when the preview is not a keepable pad, when there is no
                    // keeper or keeper state, or when the state has no entry for this pad id.
                    val current = if (pad != null) keeper?.state?.pad(pad.id) else null
                    if (keeper != null && current != null) {
                        // A null state counts as not allowed. KeepButton gets the pad's entry from
                        // the state together with the keeper's command.
                        if (keeper.state?.canKeep == true) {
                            KeepButton(current, keeper.command)
                        }
                    }
                }
                // Fills the space under the header row and draws the window in full-screen form
                // (true).
                Box(
                    Modifier.fillMaxSize().background(Palette.raised),
                    contentAlignment = Alignment.Center,
                ) { PreviewWindow(preview, true) }
            }
        }
    }
}

// The window: what the preview shows, small or full screen.
@Composable
fun PreviewWindow(preview: CardPreview?, opensTo: Boolean) {
    when (preview) {
        null -> Quiet(Icons.Outlined.Description, stringResource(R.string.preview_nothing))
        // A place is opened in a maps app, so the window only shows its glyph.
        is CardPreview.Place ->
            Icon(Icons.Outlined.Place, null, Modifier.size(28.dp), tint = Palette.inkMid)
        is CardPreview.Pad -> {
            val context = LocalContext.current
            val app = context.applicationContext as RelayApplication
            // Starts at Asking and restarts whenever the preview changes. ticket makes its door
            // request synchronously, so it runs on the IO dispatcher rather than the main thread.
            val ticket by produceState<Ticket>(Ticket.Asking, preview) {
                value = withContext(Dispatchers.IO) { ticket(app, preview) }
            }
            when (val t = ticket) {
                // While the answer is pending, nothing is drawn and only the window's background
                // shows.
                Ticket.Asking -> Unit
                Ticket.Nothing -> Quiet(Icons.Outlined.Description, stringResource(R.string.preview_nothing))
                Ticket.Failed -> Quiet(Icons.Outlined.ReportProblem, stringResource(R.string.attach_refusal_could_not_open))
                is Ticket.Open -> when (preview.look) {
                    // Video and Document have their own views; every other look, Page and Picture
                    // included, falls to FencedWeb with the whole ticket.
                    CardPreview.Look.Video -> PadVideo(app, t.file, opensTo)
                    CardPreview.Look.Document -> PadDocument(app, t.file, opensTo)
                    else -> FencedWeb(app, t, opensTo)
                }
            }
        }
    }
}

// The row's icon for the preview's look.
private fun glyph(preview: CardPreview?): ImageVector = when (preview?.look) {
    // preview?.look is null for a null preview, so a null preview, like any unlisted look, gets
    // the Description icon.
    CardPreview.Look.Page -> Icons.Outlined.Language
    CardPreview.Look.Picture -> Icons.Outlined.Image
    CardPreview.Look.Video -> Icons.Outlined.Movie
    CardPreview.Look.Place -> Icons.Outlined.Place
    else -> Icons.Outlined.Description
}

// Hands the place's geo: address to a chooser; any failure is ignored.
private fun openPlace(context: android.content.Context, place: CardPreview.Place, title: String) {
    try {
        // Uri.parse does not validate the geo string, so a malformed string fails later, when the
        // chooser is started.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(place.geo(title)))
        // The chooser has no title. FLAG_ACTIVITY_NEW_TASK lets it be started from a context that
        // is not an Activity.
        val chooser = Intent.createChooser(view, null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The chooser is started through Presenters.share under the key picker.share.place, not by
        // calling startActivity here.
        Presenters.share("picker.share.place", context, chooser)
    } catch (e: Exception) {
    }
}

// An icon and a line of text, for a window with nothing to show.
@Composable private fun Quiet(icon: ImageVector, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, Modifier.size(24.dp), tint = Palette.inkMid)
        Text(label, style = RelayType.body, color = Palette.inkMid)
    }
}

// Asks the box, through its door, for the pad's view address and resolves the pad's file
// under it.
internal fun ticket(app: RelayApplication, pad: CardPreview.Pad): Ticket {
    // Without a door, no request is made and the window shows the could-not-open message.
    val door = app.boxDoor() ?: return Ticket.Failed
    // The request goes to CardPreview.viewPath(pad.id); the result pairs a parsed JSON object,
    // possibly null, with the door's answer.
    val (obj, answer) = door.json(CardPreview.viewPath(pad.id), 20_000L)
    when (answer) {
        is BoxResult.Failed -> {
            // The application is told this door failed before the ticket reports failure.
            app.doorFailed(door)
            return Ticket.Failed
        }
        is BoxResult.Answered -> {
            // An answer without a response is treated as a failure. Any status other than 404 goes
            // on to read the url.
            val response = answer.response ?: return Ticket.Failed
            // Nothing is published at the pad's address.
            if (response.status == 404) return Ticket.Nothing
            // A null object or a missing key both yield "", and CardPreview.filePath then decides
            // whether that base can be used at all.
            val served = obj?.optString("url") ?: ""
            // A file path that cannot be resolved under the served address is refused.
            val file = CardPreview.filePath(served, pad.path)
                ?: return Ticket.Failed
            return Ticket.Open(
                if (served.endsWith("/")) served else "$served/",
                file,
            )
        }
        else -> return Ticket.Failed
    }
}

// Full screen plays the video with controls; the small window shows a still frame.
@Composable private fun PadVideo(app: RelayApplication, file: String, opensTo: Boolean) {
    // Null until padVideoUrl returns; the lookup restarts when the file changes.
    val url by produceState<String?>(null, file) {
        value = withContext(Dispatchers.IO) { padVideoUrl(app, file) }
    }
    // Nothing is drawn while the address is loading or if padVideoUrl yields null.
    val source = url ?: return
    // The factory builds the VideoView once, using the address known at that moment. stopPlayback
    // runs when the view leaves composition.
    AndroidView(
        factory = { ctx ->
            val view = VideoView(ctx)
            view.setVideoURI(Uri.parse(source))
            if (opensTo) {
                // Controls are anchored to the video view, and playback starts by itself as soon
                // as the video is prepared.
                val controller = MediaController(ctx)
                controller.setAnchorView(view)
                view.setMediaController(controller)
                view.setOnPreparedListener { view.start() }
            } else {
                // seekTo takes milliseconds, so seeking to 1 shows a frame near the start without
                // starting playback.
                view.setOnPreparedListener { view.seekTo(1) }
            }
            view
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.stopPlayback() },
    )
}

// Full screen fetches the PDF and hands it to another app; the window itself only shows the
// document glyph.
@Composable private fun PadDocument(app: RelayApplication, file: String, opensTo: Boolean) {
    val context = LocalContext.current
    // In the small window, no file is fetched at all.
    if (!opensTo) {
        Icon(Icons.Outlined.Description, null, Modifier.size(28.dp), tint = Palette.inkMid)
        return
    }
    // Null while the fetch runs or when padDocumentFile yields no file; the fetch restarts when
    // the file changes.
    val doc by produceState<File?>(null, file) {
        value = withContext(Dispatchers.IO) { padDocumentFile(app, file) }
    }
    val pdf = doc
    if (pdf == null) {
        Icon(Icons.Outlined.Description, null, Modifier.size(28.dp), tint = Palette.inkMid)
    } else {
        // Keyed on the File, so the PDF is handed off once per fetched file rather than on every
        // recomposition. Every branch draws the same glyph.
        LaunchedEffect(pdf) {
            openAttachment(context, pdf, "application/pdf")
        }
        Icon(Icons.Outlined.Description, null, Modifier.size(28.dp), tint = Palette.inkMid)
    }
}

// A page behind the Fence client. Inert when laid out small, so a scroll through the log can
// never press it.
@SuppressLint("SetJavaScriptEnabled")
@Composable private fun FencedWeb(app: RelayApplication, deliver: Ticket.Open, opensTo: Boolean) {
    // The WebView is built once per composition and destroyed when it leaves.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript is the only capability turned on. File and content access, extra
                // windows, caching and geolocation are all off, and media waits for a user
                // gesture.
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.setSupportMultipleWindows(false)
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.setGeolocationEnabled(false)
                settings.mediaPlaybackRequiresUserGesture = true
                // Transparent, so the raised palette colour behind the page shows through until it
                // paints.
                setBackgroundColor(Color.TRANSPARENT)
                // Every navigation is handled by Fence, which is built from the application and
                // this ticket.
                webViewClient = Fence(app, deliver)
                // Returning true consumes every touch, so the small page never receives taps or
                // scrolls. Full screen adds no listener.
                if (!opensTo) setOnTouchListener { _, _ -> true }
                // The ticket's file string is appended straight after the host with no separator
                // added. The served base travels only inside the ticket given to Fence.
                loadUrl("https://$HOST${deliver.file}")
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.destroy() },
    )
}
