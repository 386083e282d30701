/*
 * Draws the viewer's main area for one work output. Stage uses the screen-wide prepared state to
 * choose a spinner, a web page, a folder list or PlayerStage. PlayerStage fetches the player's own
 * file on the IO dispatcher, then hands it to a per-kind stage: PDF, slides, picture, code, sheet,
 * video, audio, mail, booking, changes or a plain file card. The stages share one ViewerStage with
 * the rest of the screen: most set drawn once content shows and failure when loading fails, read
 * marking to turn taps into marks, and the media stages write place as playback moves. Helper
 * functions decode pictures, copy video frames, place note pins, hit-test sheet cells and map
 * enums to strings and icons. A file-level focusRequest carries the audio focus request from
 * requestFocus to abandonFocus.
 */
package glass.relay.app.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.PixelCopy
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.EmptyState
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.app.ui.openAttachment
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.FolderRow
import glass.relay.bridge.viewer.OutputCompare
import glass.relay.bridge.viewer.OutputDiff
import glass.relay.bridge.viewer.OutputFault
import glass.relay.bridge.viewer.OutputFile
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.OutputTable
import glass.relay.bridge.viewer.OutputTranscriptLine
import glass.relay.bridge.viewer.SheetLayout
import glass.relay.bridge.viewer.Viewer
import glass.relay.bridge.viewer.ViewerFolder
import glass.relay.bridge.viewer.ViewerGlyph
import glass.relay.bridge.viewer.ViewerKind
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.viewer.ViewerPlace
import glass.relay.bridge.viewer.ViewerPlayer
import glass.relay.bridge.viewer.ViewerSentence
import glass.relay.bridge.work.WorkNote
import glass.relay.bridge.work.WorkOutput
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The stage: what [player] draws for the output (or the folder file) at [shownVersion]. The
 * screen-wide [prepared] says whether the output was read and, for a page, where its preview
 * is; each player then reads its own file through [reader]. [placeThumbnail] is the folder the
 * folder player stands in.
 */
@Composable
internal fun Stage(
    output: WorkOutput,
    player: ViewerPlayer,
    prepared: ViewerPrepared?,
    stage: ViewerStage,
    kind: ViewerKind,
    isDark: Boolean,
    placeThumbnail: String,
    reader: OutputReader?,
    shownVersion: Int,
    folderFile: OutputFile?,
    marks: List<WorkNote>,
    callOpen: Boolean,
    onFetch: () -> Unit,
    onOpenFile: (FolderRow) -> Unit,
    onChanges: () -> Unit,
    onPlayFilm: () -> Unit,
    onReplay: () -> Unit,
) {
    // Keyed on Unit, so this runs once when Stage enters composition; a null prepared means the
    // screen has not read the output yet, so onFetch starts that read. A later return to null does
    // not call onFetch again, because the key never changes.
    LaunchedEffect(Unit) { if (prepared == null) onFetch() }
    // Pins are rebuilt whenever the notes, the page, the slide or the open folder file change; the
    // folder file's path, null when no folder file is open, is the value pinsOf compares with each
    // anchor's file.
    LaunchedEffect(marks, stage.place.page, stage.place.slide, folderFile) {
        stage.pins = pinsOf(marks, stage.place, folderFile?.path)
    }
    // Copies a Failed reason into the shared stage so the surrounding screen can show it; the when
    // below draws nothing for Failed.
    LaunchedEffect(prepared) {
        if (prepared is ViewerPrepared.Failed) stage.failure = prepared.why
    }
    // This ground colour is passed down, and PlayerStage later treats ground == Color.Black as the
    // dark case for its spinner.
    val ground = if (isDark) Color.Black else Palette.ground
    Box(Modifier.fillMaxSize().background(ground)) {
        // Branch order matters. A prepared Page is drawn directly only for the top-level output
        // and only when the player is not Changes; with a folder file open, or for Changes,
        // control falls to PlayerStage, which reads the file itself. Example: a Page with
        // folderFile set skips both the Page and Folder branches and goes to PlayerStage.
        when {
            prepared == null || prepared == ViewerPrepared.Waiting -> Waiting(isDark)
            prepared is ViewerPrepared.Failed -> Unit
            // The game flag and the changes button are both derived from player here; changes is
            // true only for a Web player whose changes field is true.
            prepared is ViewerPrepared.Page && folderFile == null && player != ViewerPlayer.Changes -> WebStage(
                prepared.url, player == ViewerPlayer.Game, stage, ground, onReplay,
                changes = (player as? ViewerPlayer.Web)?.changes == true, onChanges = onChanges,
            )
            // The folder list shows only while no file inside it is open; placeThumbnail becomes
            // the folder path that FolderStage lists.
            prepared is ViewerPrepared.Folder && folderFile == null -> FolderStage(prepared.files, placeThumbnail, onOpenFile)
            else -> PlayerStage(output, player, stage, kind, reader, shownVersion, folderFile, callOpen, ground, onChanges, onPlayFilm, onReplay)
        }
    }
}

/** A player that reads its own file: the file is fetched first, then drawn. */
@Composable
private fun PlayerStage(
    output: WorkOutput,
    player: ViewerPlayer,
    stage: ViewerStage,
    kind: ViewerKind,
    reader: OutputReader?,
    version: Int,
    folderFile: OutputFile?,
    callOpen: Boolean,
    ground: Color,
    onChanges: () -> Unit,
    onPlayFilm: () -> Unit,
    onReplay: () -> Unit,
) {
    val context = LocalContext.current
    // Downloads and converted decks are written under this "pictures" folder in the app cache; it
    // is recreated only when the context changes.
    val cache = remember(context) { File(context.cacheDir, "pictures") }
    // Any change to the output id, version, folder file or player restarts the load, and
    // produceState starts again from Waiting, so the stage shows a spinner between files.
    val loaded by produceState<ViewerPrepared>(ViewerPrepared.Waiting, output.id, version, folderFile, player) {
        value = withContext(Dispatchers.IO) {
            try {
                // Without a reader the load cannot start; the thrown Unreachable is caught below
                // and becomes a Failed result like any other read error.
                val door = reader ?: throw OutputFault.Unreachable("no door")
                // Chooses how the player's data is prepared: PDF, picture, quick look and code
                // download a local file; slides become a PDF through deckPdfFile; a sheet goes
                // through loadPrepared; video and audio get a stream URL; web players get a page
                // URL; every other player needs no fetch and gets Ready.
                when (player) {
                    ViewerPlayer.Pdf, ViewerPlayer.Picture, ViewerPlayer.QuickLook, ViewerPlayer.Code ->
                        ViewerPrepared.Local(downloadOutput(door, output, version, folderFile, cache))
                    ViewerPlayer.Slides -> ViewerPrepared.Local(deckPdfFile(output, door, version, cache))
                    ViewerPlayer.Sheet -> loadPrepared(folderFile, door, output, version, cache)
                    ViewerPlayer.Video, ViewerPlayer.Audio -> ViewerPrepared.Stream(fileUrl(door, output, version, folderFile))
                    is ViewerPlayer.Web -> ViewerPrepared.Page(fileUrl(door, output, version, folderFile))
                    else -> ViewerPrepared.Ready
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving composition stops the
                // load instead of being recorded as a failure.
                throw e
            } catch (e: Exception) {
                // Every other exception is turned into a Failed result whose sentence comes from
                // Viewer.unfetched, so one code path reports every kind of read error.
                ViewerPrepared.Failed(ViewerWhy.Said(Viewer.unfetched(e)))
            }
        }
    }
    // Does the same hand-off as Stage: a failed local load becomes the shared stage's failure.
    LaunchedEffect(loaded) {
        (loaded as? ViewerPrepared.Failed)?.let { stage.failure = it.why }
    }
    // Dispatches first on the shape of the loaded value, then on the player. Ready, and any shape
    // not listed here, falls to the last branch, which covers mail, booking, changes and the gone
    // card.
    when (val ready = loaded) {
        // The dark flag is recovered from the ground colour, because Stage passes Color.Black only
        // when isDark is true.
        ViewerPrepared.Waiting -> Waiting(ground == Color.Black)
        is ViewerPrepared.Failed -> Unit
        is ViewerPrepared.Page -> WebStage(ready.url, false, stage, ground, onReplay, changes = false, onChanges = onChanges)
        is ViewerPrepared.Table -> SheetStage(ready.table, stage, reader, output, version)
        is ViewerPrepared.Stream ->
            if (player == ViewerPlayer.Video) VideoStage(ready.url, stage, callOpen)
            else AudioStage(ready.url, stage, reader, output, version, callOpen)
        is ViewerPrepared.Local -> when (player) {
            // A local file with the PDF player is drawn as scrollable pages.
            ViewerPlayer.Pdf -> PdfStage(ready.file, stage)
            // Slides arrive as the PDF that deckPdfFile produced, so they reuse the PDF opening
            // path.
            ViewerPlayer.Slides -> SlidesStage(ready.file, stage)
            // Pictures are decoded from the downloaded file, with pinch zoom.
            ViewerPlayer.Picture -> PictureStage(ready.file, stage)
            // Code is read as text lines, and CodeStage falls back to the file card when the file
            // is not text.
            ViewerPlayer.Code -> CodeStage(ready.file, stage)
            else -> FileStage(ready.file, kind, folderFile?.mime ?: output.mime, stage)
        }
        else -> when (player) {
            is ViewerPlayer.Mail -> MailStage(player, stage)
            is ViewerPlayer.Booking -> BookingStage(player, stage)
            // Changes reads a diff from the reader itself, so it needs no prepared file.
            ViewerPlayer.Changes -> ChangesStage(reader, output, version, stage)
            else -> GoneStage(output, onChanges, onPlayFilm)
        }
    }
}

@Composable
private fun Waiting(dark: Boolean) {
    // A centred 28 dp spinner; it is white on the dark ground and mid ink otherwise.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = if (dark) Color.White else Palette.inkMid, strokeWidth = 2.dp)
    }
}

/** The numbered pins of the notes placed where the stage now stands. */
internal fun pinsOf(marks: List<WorkNote>, place: ViewerPlace, file: String?): List<ViewerPin> =
    marks.mapIndexedNotNull { i, note ->
        val anchor = note.anchor
        // A note belongs here when its file matches (both null outside a folder) and, for page and
        // slide, either side is unset or both are equal. Example: an anchor on page 3 matches a
        // place with no page and a place on page 3, but not a place on page 4.
        val here = anchor.file == file &&
            (anchor.page == null || place.page == null || anchor.page == place.page) &&
            (anchor.slide == null || place.slide == null || anchor.slide == place.slide)
        // The pin number is the note's index in the full marks list plus one, so numbers stay the
        // same from page to page even when notes elsewhere are skipped; a note without a rect gets
        // no pin.
        if (here && anchor.rect != null) ViewerPin(note.id, i + 1, note.words, anchor.rect, null) else null
    }

// MARK: Pages

@Composable
private fun WebStage(
    url: String,
    game: Boolean,
    stage: ViewerStage,
    ground: Color,
    onReplay: () -> Unit,
    changes: Boolean,
    onChanges: () -> Unit,
) {
    // Holds the created WebView so that the marking effect below can reach it once the factory has
    // run.
    val web = remember { mutableStateOf<WebView?>(null) }
    // The factory runs only when the view is first created, and this call passes no update block,
    // so url and the other arguments are applied once per created view.
    AndroidView(
        factory = { context ->
            WebView(context).also {
                // ViewerPage.prepare receives onReplay as its crash callback, so a page that
                // crashes goes back to the replay handler.
                ViewerPage.prepare(it, url, game, stage, ground, onCrashed = onReplay)
                web.value = it
            }
        },
        onRelease = { ViewerPage.release(it) },
        modifier = Modifier.fillMaxSize(),
    )
    // Runs again each time marking flips; before the factory has set the view, or when
    // ViewerPage.marker returns null, nothing is sent.
    LaunchedEffect(stage.marking) {
        web.value?.let { ViewerPage.marker(it)?.setMarking(stage.marking) }
    }
    // A code preview also offers what the version changed.
    if (changes && !stage.marking) {
        // The changes button sits in the bottom-end corner above the page and is hidden while
        // marking, so it cannot catch taps meant for marks.
        Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
            Text(
                stringResource(R.string.viewer_changes),
                Modifier.clip(CircleShape).background(Palette.ink)
                    .tapClickable("viewer.changes", ControlKind.GO, role = Role.Button, onClick = onChanges)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Palette.ground,
                style = RelayType.button,
            )
        }
    }
}

// MARK: Documents

/** Draws page [index] of [pdf] at the width it is given, white until it is rendered. */
@Composable
internal fun PdfPage(pdf: PdfDoc, index: Int, modifier: Modifier) {
    BoxWithConstraints(modifier) {
        // The page bitmap width is the layout's maximum width in pixels, clamped to 1..2048. A
        // zero-width layout therefore still asks for 1 px, and a 3000 px wide layout is drawn at
        // 2048 px and scaled up by FillBounds.
        val width = constraints.maxWidth.coerceIn(1, MAX_PAGE_PX)
        // Keyed on the document, page index and width, so a resize renders the page again at the
        // new width; until then the image stays null.
        val image by produceState<ImageBitmap?>(null, pdf, index, width) { PdfPageImage(pdf, index, width)(this) }
        // The box takes its height from the page's known ratio, or from LETTER when none is known,
        // so the list has its layout before the bitmap arrives and a white page stands in.
        Box(Modifier.fillMaxWidth().aspectRatio(pdf.ratios[index] ?: LETTER).background(Color.White)) {
            image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
        }
    }
}

/**
 * Upper bound, in pixels, on the width of a rendered page bitmap.
 */
private const val MAX_PAGE_PX = 2_048
/**
 * Width over height of a US Letter page in points, about 0.773, used as the aspect ratio for any
 * page whose ratio is not known.
 */
private const val LETTER = 612f / 792f

@Composable
private fun rememberPdf(file: File, stage: ViewerStage): PdfDoc? {
    // key(file) gives each file its own produceState, so a new file starts from null rather than
    // briefly returning the previous document while openPdf runs on IO.
    val doc = key(file) { produceState<PdfDoc?>(null, file) { value = withContext(Dispatchers.IO) { openPdf(file) } } }
    // The dispose action for this document state comes from PdfDisposer and runs when the state
    // holder changes or the stage leaves.
    DisposableEffect(doc) { PdfDisposer(doc) }
    // Marks the stage drawn once a document is open; while it is still null nothing is reported.
    LaunchedEffect(doc.value) {
        when {
            doc.value != null -> stage.drawn = true
            else -> Unit
        }
    }
    return doc.value
}

@Composable
private fun PdfStage(file: File, stage: ViewerStage) {
    // Returns the spinner until the document opens; the rest of the stage needs a non-null pdf.
    val pdf = rememberPdf(file, stage) ?: return Waiting(false)
    val list = rememberLazyListState()
    // The first visible page index is streamed to ViewerPdfPageCollector for as long as this
    // document is shown; the flow restarts when pdf changes.
    LaunchedEffect(pdf) { snapshotFlow { list.firstVisibleItemIndex }.collect(ViewerPdfPageCollector(stage, pdf)) }
    // One item builder per document, reused for every lazy row.
    val item = remember(pdf) { ViewerPdfPageItem(pdf) }
    LazyColumn(Modifier.fillMaxSize(), state = list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One lazy item per page, built by the shared item.
        items(pdf.count) { index -> item(this, index) }
    }
}

@Composable
private fun SlidesStage(file: File, stage: ViewerStage) {
    val pdf = rememberPdf(file, stage) ?: return Waiting(false)
    // Index of the slide opened full size, or null while the list of all slides is shown; the
    // state survives recomposition but not a new stage.
    val open = remember { mutableStateOf<Int?>(null) }
    val shown = open.value
    if (shown == null) {
        // The item builder is given the open state along with the stage and document.
        val item = remember(pdf) { ViewerSlideItem(stage, open, pdf) }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // One lazy item per slide, built by the shared item.
            items(pdf.count) { index -> item(this, index) }
        }
    } else {
        // The single-slide view: a header row and one full-width page with rounded corners.
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping this label clears the open index, which returns to the list of all
                // slides.
                Text(
                    stringResource(R.string.viewer_all_slides),
                    Modifier.heightIn(min = 44.dp)
                        .tapClickable("viewer.slides.all", ControlKind.GO, role = Role.Button) { open.value = null }
                        .padding(vertical = 12.dp),
                    color = Palette.ink,
                    style = RelayType.button,
                )
                // The weighted spacer pushes the slide counter to the far end of the row.
                Spacer(Modifier.weight(1f))
                // The counter is one-based: index 0 of a 12-slide deck reads as slide 1 of 12.
                Text(stringResource(R.string.viewer_slide_of, shown + 1, pdf.count), color = Palette.inkMid, style = RelayType.figures(RelayType.meta))
            }
            PdfPage(pdf, shown, Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)))
        }
    }
}

/** The picture file decoded with neither side past [max] pixels; throws when it does not decode. */
internal fun decode(file: File, max: Int): ImageBitmap {
    // A bounds-only pass reads the picture's width and height without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // If the file does not decode, outWidth and outHeight stay -1, the loop below leaves sample at
    // 1, and the full decode below then returns null and throws.
    BitmapFactory.decodeFile(file.path, bounds)
    // Subsample factor passed to the full decode, starting at 1 (no subsampling).
    var sample = 1
    // Doubles the sample factor until the longest side divided by it fits max. Example: 5000x3000
    // with max 2048 gives 5000 > 2048, then 2500 > 2048, then 1250, so the sample is 4 and the
    // result is about 1250x750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > max) sample *= 2
    // Full decode at the chosen sample; a null result means the file did not decode and becomes
    // Unreadable.
    val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: throw OutputFault.Unreadable()
    // Wraps the platform bitmap for Compose without another decode.
    return bitmap.asImageBitmap()
}

@Composable
private fun PictureStage(file: File, stage: ViewerStage) {
    // Keyed on the file, so a new file decodes again from null.
    val picture by produceState<ImageBitmap?>(null, file) {
        // Any failure in decoding becomes null here instead of escaping produceState.
        value = withContext(Dispatchers.IO) { runCatching { ViewerPictureDecode(file)(this) }.getOrNull() }
        // Exactly one outcome is reported per decode: drawn on success, or the DidNotOpen sentence
        // on failure.
        if (value != null) stage.drawn = true else stage.failure = ViewerWhy.Said(ViewerSentence.DidNotOpen)
    }
    // Nothing is drawn until the picture decodes, and nothing when decoding failed, since the
    // failure is shown elsewhere.
    val image = picture ?: return
    // Zoom factor, starting at 1 (no zoom) and kept across recompositions.
    val scale = remember { mutableFloatStateOf(1f) }
    // Pan offset in pixels, read together with the scale in the graphics layer.
    val offset = remember { mutableStateOf(Offset.Zero) }
    Image(
        image, null,
        Modifier.fillMaxSize()
            .pointerInput(Unit) { awaitEachGesture { handleZoom(false, scale, offset) } }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun CodeStage(file: File, stage: ViewerStage) {
    // Null until read; then the lines, or none when the file is not text.
    val read by produceState<Pair<List<String>?, Boolean>?>(null, file) {
        // The second part of the pair is always true, so any non-null value means the read has
        // finished; the first part is null when FileWords.read returns null.
        value = withContext(Dispatchers.IO) { FileWords.read(file)?.lines() } to true
        // drawn is set even when the file is not text, because the FileStage fallback then draws
        // the file card.
        stage.drawn = true
    }
    // The spinner stays until the read completes.
    val loaded = read ?: return Waiting(false)
    // A file that does not read as text falls back to the file card with the Code kind and no mime
    // type.
    val text = loaded.first ?: return FileStage(file, ViewerKind.Code, null, stage)
    // Horizontal scroll wraps the whole list and lines do not wrap, so long lines scroll sideways
    // together with the numbers.
    LazyColumn(Modifier.fillMaxSize().horizontalScroll(rememberScrollState()), contentPadding = PaddingValues(12.dp)) {
        items(text.size) { i ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Line numbers are one-based and right-aligned in a 40 dp column, so numbers up to
                // several digits line up against the text.
                Text("${i + 1}", Modifier.width(40.dp), color = Palette.inkDim, style = RelayType.time, textAlign = TextAlign.End)
                Text(text[i], color = Palette.ink, style = RelayType.meta.copy(fontFamily = FontFamily.Monospace), softWrap = false)
            }
        }
    }
}

/** A file the phone does not draw: its name and size, and a way to open it in another app. */
@Composable
private fun FileStage(file: File, kind: ViewerKind, mime: String?, stage: ViewerStage) {
    val context = LocalContext.current
    // Reports drawn once per file, since the card shows at once.
    LaunchedEffect(file) { stage.drawn = true }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon comes from the kind's glyph through the glyph mapping at the end of this file.
        Icon(glyph(kind.glyph), null, Modifier.size(40.dp), tint = Palette.inkMid)
        Text(file.name, color = Palette.ink, style = RelayType.rowTitle, textAlign = TextAlign.Center)
        // Kind word and short file size, for example "Document · 1.2 MB"; the size is read from
        // the file on disk at composition.
        Text(kindWord(kind) + " · " + Formatter.formatShortFileSize(context, file.length()), color = Palette.inkMid, style = RelayType.meta)
        Text(
            stringResource(R.string.viewer_open_in),
            Modifier.clip(CircleShape).background(Palette.ink)
                .tapClickable("viewer.open_in", ControlKind.GO, role = Role.Button) {
                    runCatching { openAttachment(context, file, mime ?: "*/*") }
                }
                .padding(horizontal = 20.dp, vertical = 12.dp),
            color = Palette.ground,
            style = RelayType.button,
        )
    }
}

@Composable
private fun GoneStage(output: WorkOutput, onChanges: () -> Unit, onPlayFilm: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The gone card neither sets drawn nor sets failure; it just states that the output is no
        // longer here.
        Text(sentence(ViewerSentence.NoLongerHere), color = Palette.inkMid, style = RelayType.emptyLine, textAlign = TextAlign.Center)
        // The changes offer appears only when the output's kind maps to Code.
        if (ViewerKind.of(output.kind) == ViewerKind.Code) {
            Text(
                stringResource(R.string.viewer_changes),
                Modifier.tapClickable("viewer.changes", ControlKind.GO, role = Role.Button, onClick = onChanges).padding(12.dp),
                color = Palette.ink, style = RelayType.button,
            )
        }
        // Replaying the test is offered only when Viewer.hasFilm says the output's test has a
        // film.
        if (Viewer.hasFilm(output.tested)) {
            Text(
                stringResource(R.string.viewer_watch_test),
                Modifier.tapClickable("viewer.film", ControlKind.GO, role = Role.Button, onClick = onPlayFilm).padding(12.dp),
                color = Palette.ink, style = RelayType.button,
            )
        }
    }
}

@Composable
private fun ChangesStage(reader: OutputReader?, output: WorkOutput, version: Int, stage: ViewerStage) {
    // Null until the read finishes, then a Result holding either the diff or its error; it reloads
    // when the output or version changes.
    val diff by produceState<Result<OutputDiff>?>(null, output.id, version) {
        value = withContext(Dispatchers.IO) {
            // A missing reader is thrown inside runCatching, so it is stored as a failure like any
            // other read error.
            runCatching { (reader ?: throw OutputFault.Unreachable("no door")).diff(output.id, version) }
        }
        // A failure sets the stage's failure through Viewer.unfetched; a success marks the stage
        // drawn.
        value?.exceptionOrNull()?.let { stage.failure = ViewerWhy.Said(Viewer.unfetched(it)) } ?: run { stage.drawn = true }
    }
    // A failed read also returns here, so the spinner stays under whatever the screen shows for
    // the stage's failure.
    val files = diff?.getOrNull()?.files ?: return Waiting(false)
    // An empty file list shows the no-changes state instead of an empty list.
    if (files.isEmpty()) return EmptyState(Icons.Outlined.Code, R.string.viewer_no_changes)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        // Each changed file adds a path header item followed by one item per diff line, all in one
        // lazy list.
        files.forEach { file ->
            item { Text(file.path, Modifier.padding(vertical = 8.dp), color = Palette.ink, style = RelayType.rowTitle) }
            // A file with no patch is split as an empty string.
            val lines = OutputDiff.lines(file.patch.orEmpty())
            items(lines.size) { i ->
                val line = lines[i]
                Text(
                    line.text,
                    Modifier.fillMaxWidth().background(
                        when (line.kind) {
                            // Added lines get a light live tint.
                            OutputDiff.Line.Kind.Added -> Palette.live.copy(alpha = 0.12f)
                            // Removed lines get a light dim-ink tint; hunk and context lines stay
                            // clear, and hunk headers use dim text.
                            OutputDiff.Line.Kind.Removed -> Palette.inkDim.copy(alpha = 0.12f)
                            else -> Color.Transparent
                        },
                    ),
                    color = if (line.kind == OutputDiff.Line.Kind.Hunk) Palette.inkDim else Palette.ink,
                    style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

// MARK: Message and booking

@Composable
private fun MailStage(player: ViewerPlayer.Mail, stage: ViewerStage) {
    // Marks the stage drawn once per message, since the fields come from the player with nothing
    // to fetch.
    LaunchedEffect(player) { stage.drawn = true }
    val message = player.message
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each row id picks its label, and any id other than subject, cc or from is labelled as
        // the recipient.
        Viewer.mailRows(message).forEach { row ->
            val label = when (row.id) {
                "subject" -> stringResource(R.string.viewer_subject)
                "cc" -> stringResource(R.string.viewer_cc)
                "from" -> stringResource(R.string.viewer_from)
                else -> stringResource(R.string.viewer_to)
            }
            // The row id goes along with the field so a mark records which field was tapped.
            FieldRow(label, row.value, stage, row.id)
        }
        Spacer(Modifier.height(8.dp))
        // The message body is built by MailBodyText and called below the fields.
        MailBodyText(Viewer.mailBody(message))()
    }
}

@Composable
private fun BookingStage(player: ViewerPlayer.Booking, stage: ViewerStage) {
    // Marks the stage drawn once per booking, since its rows come from the player.
    LaunchedEffect(player) { stage.drawn = true }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Viewer.bookingRows(player.booking).forEach { row ->
            val label = row.label ?: when (row.id) {
                "when" -> stringResource(R.string.viewer_when)
                "where" -> stringResource(R.string.viewer_where)
                "price" -> stringResource(R.string.viewer_price)
                "cancel" -> stringResource(R.string.viewer_cancel_rules)
                else -> row.id
            }
            FieldRow(label, row.value, stage, row.id)
        }
    }
}

/** One labelled field; while marking, a tap marks the field with its value. */
@Composable
private fun FieldRow(label: String, value: String, stage: ViewerStage, id: String) {
    Column(
        Modifier.fillMaxWidth()
            .tapClickable("viewer.field", ControlKind.SET, item = id, enabled = stage.marking) {
                stage.mark(ViewerNotes.field(id, value), null)
            }
            .padding(vertical = 4.dp),
    ) {
        Text(label, color = Palette.inkMid, style = RelayType.meta)
        Text(value, color = Palette.ink, style = RelayType.body)
    }
}

// MARK: Sound and film

@Composable
private fun VideoStage(url: String, stage: ViewerStage, callOpen: Boolean) {
    // Holds the created VideoView so the snapshot, marking and clock effects can reach it.
    val video = remember { mutableStateOf<VideoView?>(null) }
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                // The media controller is anchored to the video view itself.
                setMediaController(MediaController(context).also { it.setAnchorView(this) })
                setVideoURI(Uri.parse(url))
                // Once the stream is prepared the stage counts as drawn, and ViewerSound.start
                // decides with callOpen how playback begins.
                setOnPreparedListener {
                    stage.drawn = true
                    ViewerSound.start(this, callOpen)
                }
                // Returning true marks the error as handled, so the view's own error handling is
                // skipped and the stage's failure sentence is used instead.
                setOnErrorListener { _, _, _ ->
                    stage.failure = ViewerWhy.Said(ViewerSentence.DidNotOpen)
                    true
                }
                // Stored last, after the listeners are set.
                video.value = this
            }
        },
        onRelease = { it.stopPlayback() },
        modifier = Modifier.fillMaxSize(),
    )
    // While the stage is shown, its snapshot callback copies the current video frame through
    // ViewerVideoFrame; it is cleared on dispose so a later stage never captures this view.
    DisposableEffect(stage) {
        stage.snapshot = { video.value?.let { ViewerVideoFrame(it, stage)() } }
        onDispose { stage.snapshot = null }
    }
    // Entering marking pauses the video; leaving marking does not restart it.
    LaunchedEffect(stage.marking) {
        if (stage.marking) video.value?.pause()
    }
    // Every TICK_MS while playing, the stage's place time is updated in seconds from the player's
    // milliseconds, for example 12345 ms becomes 12.345.
    LaunchedEffect(Unit) {
        while (true) {
            delay(TICK_MS)
            video.value?.takeIf { it.isPlaying }?.let { stage.place = stage.place.copy(time = it.currentPosition / 1000.0) }
        }
    }
}

/** The frame the video view shows now, or null when it cannot be copied. */
internal suspend fun frame(view: VideoView): Bitmap? {
    // A view that has not been laid out has no pixels to copy, and a zero-size bitmap cannot be
    // created, so null is returned first.
    if (view.width <= 0 || view.height <= 0) return null
    // The bitmap matches the view's current size in full ARGB.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // Suspends until PixelCopy calls back on the main looper's handler; isActive stops a resume
    // after the caller was cancelled.
    return suspendCancellableCoroutine { waiting ->
        try {
            // The copied bitmap is returned only when PixelCopy reports success; any other result
            // gives null.
            PixelCopy.request(view, bitmap, { result ->
                if (waiting.isActive) waiting.resume(bitmap.takeIf { result == PixelCopy.SUCCESS })
            }, Handler(Looper.getMainLooper()))
        } catch (_: Throwable) {
            // If the request itself throws, for example when the view has no valid surface, the
            // caller gets null instead of an exception.
            if (waiting.isActive) waiting.resume(null)
        }
    }
}

@Composable
private fun AudioStage(url: String, stage: ViewerStage, reader: OutputReader?, output: WorkOutput, version: Int, callOpen: Boolean) {
    val context = LocalContext.current
    // The audio manager is used for focus requests while playing.
    val focus = remember(context) { context.getSystemService(AudioManager::class.java) }
    // Holds the current MediaPlayer; it is replaced each time the url changes.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Playback position in seconds, refreshed by the tick loop and by taps on transcript lines.
    val time = remember { mutableFloatStateOf(0f) }
    // Length in seconds, 0 until the player is prepared.
    val duration = remember { mutableFloatStateOf(0f) }
    // Tracks the play state kept by the buttons, the marking effect and the completion listener.
    val playing = remember { mutableStateOf(false) }
    // Audio focus is given back when the stage leaves.
    DisposableEffect(focus) { onDispose { abandonFocus(focus) } }
    // Transcript lines for this output and version; with no reader, or no transcript, the list is
    // empty.
    val lines by produceState<List<OutputTranscriptLine>>(emptyList(), output.id, version) {
        value = withContext(Dispatchers.IO) { reader?.let { transcriptOrNull(it, output.id, version) } } ?: emptyList()
    }
    // A new MediaPlayer is built for each url; the dispose action from ViewerAudioDisposer takes
    // the player and the state that holds it.
    DisposableEffect(url) {
        val media = MediaPlayer().apply {
            setOnPreparedListener {
                // The player reports duration in milliseconds; it is stored in seconds for the
                // clock.
                duration.floatValue = it.duration / 1000f
                stage.drawn = true
            }
            // Finishing the sound flips the play button back to Play.
            setOnCompletionListener { playing.value = false }
            // Returning true marks the error as handled, and the stage shows DidNotOpen.
            setOnErrorListener { _, _, _ ->
                stage.failure = ViewerWhy.Said(ViewerSentence.DidNotOpen)
                true
            }
        }
        // Setting the source or starting async preparation can throw; either failure is reported
        // the same way as a player error.
        runCatching {
            media.setDataSource(url)
            media.prepareAsync()
        }.onFailure { stage.failure = ViewerWhy.Said(ViewerSentence.DidNotOpen) }
        // The player is published right away, before preparation finishes.
        player.value = media
        ViewerAudioDisposer(this, media, player)
    }
    // Every TICK_MS the position is read only while playing; position reads that throw are skipped
    // for that tick.
    LaunchedEffect(Unit) {
        while (true) {
            delay(TICK_MS)
            val media = player.value ?: continue
            if (!playing.value) continue
            val at = runCatching { media.currentPosition / 1000.0 }.getOrNull() ?: continue
            time.floatValue = at.toFloat()
            // The shared place gets the time and the transcript line that
            // OutputTranscriptLine.current picks for it, so the list highlight follows playback.
            stage.place = stage.place.copy(time = at, line = OutputTranscriptLine.current(lines, at))
        }
    }
    // Entering marking pauses the sound if it is playing; leaving marking does not resume it.
    LaunchedEffect(stage.marking) {
        if (stage.marking && playing.value) {
            runCatching { player.value?.pause() }
            playing.value = false
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // One label serves both as the visible state and as the button's description for
            // accessibility.
            val label = stringResource(if (playing.value) R.string.viewer_pause else R.string.viewer_play)
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(Palette.ink)
                    .tapClickable("viewer.audio.play", ControlKind.SET, label = label, role = Role.Button) {
                        // Taps before a player exists do nothing.
                        val media = player.value ?: return@tapClickable
                        if (playing.value) {
                            runCatching { media.pause() }
                            playing.value = false
                        } else if (ViewerSound.mayTake(context, callOpen)) {
                            requestFocus(focus)
                            runCatching { media.start() }
                            playing.value = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (playing.value) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, label, tint = Palette.ground)
            }
            // Shows the position over the length, both formatted by ViewerNotes.clock.
            Text(
                ViewerNotes.clock(time.floatValue.toDouble()) + " / " + ViewerNotes.clock(duration.floatValue.toDouble()),
                color = Palette.inkMid, style = RelayType.time,
            )
        }
        // Without transcript lines an empty state replaces the list.
        if (lines.isEmpty()) {
            EmptyState(Icons.Outlined.GraphicEq, R.string.viewer_no_words)
        } else {
            // The start time of the line the stage now stands on, passed down so its item can be
            // told apart.
            val current = stage.place.line?.at
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
                // Each line item gets the player, time, play and duration states, so tapping it
                // can seek and start.
                items(lines.size) { index ->
                    ViewerAudioLineItem(lines, current, stage, context, callOpen, focus, player, time, playing, duration)(this, index)
                }
            }
        }
    }
}

/** Asks for the sound while viewer media plays. */
private fun requestFocus(focus: AudioManager) {
    // Failures while building or requesting focus are ignored, and playback goes on without focus.
    runCatching {
        // The request is built once and kept at file level, so abandonFocus can give back the same
        // object that was requested.
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build().also { focusRequest = it }
        focus.requestAudioFocus(request)
    }
}

/**
 * The focus request currently held; null when none is held.
 */
private var focusRequest: AudioFocusRequest? = null

/** Gives the sound back when the stage leaves. */
private fun abandonFocus(focus: AudioManager) {
    // Gives back the held request if any, then clears it so the next play builds a new one.
    focusRequest?.let { request -> runCatching { focus.abandonAudioFocusRequest(request) } }
    focusRequest = null
}

/** A transcript line tapped: while marking it is marked, otherwise the sound plays from there. */
internal fun viewerAudioTappedLine(
    stage: ViewerStage,
    playerState: MutableState<MediaPlayer?>,
    timeState: MutableFloatState,
    playingState: MutableState<Boolean>,
    context: Context,
    voiceOpen: Boolean,
    focus: AudioManager,
    durationState: MutableFloatState,
    line: OutputTranscriptLine,
) {
    // While marking, a tap only moves the place to the line and marks its span and text; playback
    // is left as it is.
    if (stage.marking) {
        stage.place = stage.place.copy(time = line.at, line = line)
        stage.mark(ViewerNotes.audio(line.at, line.end, line.text), null)
        return
    }
    // With no player yet the tap does nothing.
    val media = playerState.value ?: return
    // The start is clamped to 0 up to the duration once it is known; before preparation the
    // duration is 0, so the upper bound is the line's own start. Example: a line at 5.0 s with a
    // 3.0 s duration seeks to 3.0.
    val at = line.at.coerceIn(0.0, durationState.floatValue.toDouble().takeIf { it > 0 } ?: line.at)
    // seekTo takes milliseconds, so 5.0 s becomes 5000.
    runCatching { media.seekTo((at * 1000).toInt()) }
    timeState.floatValue = at.toFloat()
    stage.place = stage.place.copy(time = at, line = line)
    // A paused player starts from the new spot only when ViewerSound.mayTake allows it; a playing
    // one just jumps.
    if (!playingState.value && ViewerSound.mayTake(context, voiceOpen)) {
        requestFocus(focus)
        runCatching { media.start() }
        playingState.value = true
    }
}

/**
 * Period of the video and audio position polling, in milliseconds.
 */
private const val TICK_MS = 500L

/** The test's recorded frames, played at the film's pace; a tap closes it. */
@Composable
internal fun FilmStage(reader: OutputReader?, output: WorkOutput, version: Int, onDone: () -> Unit) {
    val frame by produceState<ImageBitmap?>(null, output.id, version) {
        // Without a reader the frame stays null and the spinner shows until the film is closed.
        val door = reader ?: return@produceState
        val film = withContext(Dispatchers.IO) { runCatching { door.film(output.id, version) }.getOrNull() } ?: return@produceState
        // Milliseconds between frames; speed is raised to at least 1 to avoid dividing by zero.
        // Example: speed 4 gives 250 ms per frame.
        val gap = 1_000L / film.speed.coerceAtLeast(1)
        // Frames are fetched one at a time on IO and shown in order; a frame that fails to load or
        // decode leaves the previous one on screen but still waits its gap.
        for (seq in 0 until film.frames) {
            val bytes = withContext(Dispatchers.IO) { runCatching { door.filmFrame(output.id, version, seq) }.getOrNull() }
            bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { value = it.asImageBitmap() }
            delay(gap)
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .tapClickable("viewer.film.close", ControlKind.GO, label = stringResource(R.string.viewer_close), onClick = onDone),
        contentAlignment = Alignment.Center,
    ) {
        // After the last frame the final image stays until the tap closes the film.
        frame?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) } ?: Waiting(true)
    }
}

// MARK: Sheets

/** A downloaded file as the sheet reads it: CSV and TSV become a table, anything else stays a file. */
internal fun csvOrFile(file: File, entry: String?, mime: String?): ViewerPrepared =
    if (Viewer.readsAsCSV(entry, mime)) {
        // Tab-separated when the entry's extension is tsv or the mime type starts with the
        // tab-separated-values type; otherwise commas are assumed.
        val tabs = Viewer.extension(entry) == "tsv" || mime?.lowercase()?.startsWith("text/tab-separated-values") == true
        // The whole file is read as text into memory before parsing.
        ViewerPrepared.Table(OutputTable.csv(file.readText(), null, tabs))
    } else {
        // Anything that does not read as CSV stays a local file for the other players.
        ViewerPrepared.Local(file)
    }

@Composable
private fun SheetStage(table: OutputTable, stage: ViewerStage, reader: OutputReader?, output: WorkOutput, version: Int) {
    // Marks the stage drawn once per table.
    LaunchedEffect(table) { stage.drawn = true }
    // A table with no sheets shows the empty-sheet state and nothing else.
    if (table.sheets.isEmpty()) return EmptyState(Icons.Outlined.TableChart, R.string.viewer_sheet_empty)
    // Index of the shown sheet, 0 at first.
    val index = remember { mutableIntStateOf(0) }
    // The selection's first corner, set by the marking gesture; to is the second corner.
    val from = remember { mutableStateOf<ViewerNotes.Cell?>(null) }
    val to = remember { mutableStateOf<ViewerNotes.Cell?>(null) }
    // The cells changed since the version before this one.
    val changed by produceState(OutputCompare(), output.id, version) {
        if (version > 1 && reader != null) {
            // A failed comparison also falls back to the empty one instead of failing the stage.
            value = withContext(Dispatchers.IO) { compareOrNull(reader, output, version - 1, version) } ?: OutputCompare()
        }
    }
    // The index is clamped to the sheets that exist, so a stale index still picks a sheet.
    val sheet = table.sheets[index.intValue.coerceIn(0, table.sheets.lastIndex)]
    Column(Modifier.fillMaxSize()) {
        // Sheet chips appear only when there is more than one sheet.
        if (table.sheets.size > 1) {
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(table.sheets.size) { i -> SheetChip(i, index, from, to, table) }
            }
        }
        // A sheet with no rows shows the empty state inside the column, below the chips, so the
        // user can still switch sheets.
        if (sheet.rows.isEmpty()) return@Column EmptyState(Icons.Outlined.TableChart, R.string.viewer_sheet_empty)
        // Column widths and numeric columns are worked out once per sheet.
        val widths = remember(sheet) { SheetLayout.widths(sheet.rows) }
        val numeric = remember(sheet) { SheetLayout.numericColumns(sheet.rows) }
        val list = rememberLazyListState()
        val density = LocalDensity.current.density
        // A row's height in pixels, used to turn scroll position into rows; for example a row
        // height of 32 at density 3 is 96 px.
        val rowPx = (SheetLayout.ROW_HEIGHT * density).toFloat()
        // Rebuilt only when the corner states change.
        val selected = remember(from, to) { SheetCellSelector(from, to) }
        // Rebuilt when the sheet, its layout or the comparison changes.
        val body = remember(sheet, widths, numeric, changed) { SheetRowItem(sheet, widths, numeric, changed, from, to) }
        Column(Modifier.fillMaxSize().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            // Row 0 is drawn outside the lazy list as the header, so it stays in place while the
            // body scrolls vertically.
            SheetRow(sheet.rows[0], 0, sheet.name, widths, numeric, true, changed, selected)
            LazyColumn(
                Modifier.weight(1f).then(
                    if (stage.marking) Modifier.pointerInput(sheet, widths) {
                        awaitEachGesture { selectingGesture(true, density, widths, list, rowPx, sheet, from, to, stage) }
                    } else Modifier,
                ),
                state = list,
            ) {
                // The body has one item fewer than the rows, because row 0 is the header.
                items(sheet.rows.size - 1) { i -> with(body) { invoke(i) } }
            }
        }
    }
}

/** The top of a sheet: its title and the button that closes it. */
@Composable
internal fun SheetTop(title: String, onDone: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Palette.ink, style = RelayType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            stringResource(R.string.viewer_done),
            Modifier.heightIn(min = 44.dp)
                .tapClickable("viewer.sheet.done", ControlKind.GO, role = Role.Button, onClick = onDone)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            color = Palette.ink,
            style = RelayType.button,
        )
    }
}

/** One grid row: each cell at its column's width, numbers to the right, changed and selected cells shaded. */
@Composable
internal fun SheetRow(
    row: List<String>,
    i: Int,
    sheetName: String?,
    widths: List<Double>,
    numeric: Set<Int>,
    header: Boolean,
    changed: OutputCompare,
    selected: (Int, Int) -> Boolean,
) {
    // Every row has the same fixed height, which sheetCellAt relies on when turning scroll
    // position into rows.
    Row(Modifier.height(SheetLayout.ROW_HEIGHT.dp), horizontalArrangement = Arrangement.spacedBy(SheetLayout.GAP.dp)) {
        widths.forEachIndexed { c, width ->
            val wasChanged = changed.changed(sheetName, ViewerNotes.Cell(i, c).name) != null
            Box(
                Modifier.width(width.dp).fillMaxSize()
                    .background(
                        when {
                            // Selection shading wins over change shading.
                            selected(i, c) -> Palette.lift
                            wasChanged -> Palette.live.copy(alpha = 0.15f)
                            else -> Color.Transparent
                        },
                    ),
                contentAlignment = if (c in numeric && !header) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                Text(
                    row.getOrNull(c).orEmpty(),
                    color = if (header) Palette.inkMid else Palette.ink,
                    style = if (header) RelayType.meta.copy(fontWeight = FontWeight.SemiBold) else RelayType.figures(RelayType.meta),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The selection test handed to the grid's cells. */
internal class SheetCellSelector(
    private val from: MutableState<ViewerNotes.Cell?>,
    private val to: MutableState<ViewerNotes.Cell?>,
) : (Int, Int) -> Boolean {
    /**
     * Lets the grid test cells through the shared corner states without holding them itself.
     */
    override fun invoke(row: Int, col: Int): Boolean = gridSelected(from, to, row, col)
}

/** Whether the cell at ([row], [col]) lies between the two selected corners. */
internal fun gridSelected(from: MutableState<ViewerNotes.Cell?>, to: MutableState<ViewerNotes.Cell?>, row: Int, col: Int): Boolean {
    // No first corner means nothing is selected.
    val a = from.value ?: return false
    // With only the first corner set, the selection is that one cell.
    val b = to.value ?: a
    // The corners may be in any order; min and max build the rectangle. Example: corners (2,1) and
    // (0,3) select rows 0..2 and columns 1..3.
    return row in minOf(a.row, b.row)..maxOf(a.row, b.row) && col in minOf(a.column, b.column)..maxOf(a.column, b.column)
}

/** The cell under [position] in the grid's body (pixels), or null when it is on none. */
internal fun sheetCellAt(
    density: Float,
    widths: List<Double>,
    listState: LazyListState,
    rowPx: Float,
    sheet: OutputTable.Sheet,
    position: Offset,
    header: Boolean,
): ViewerNotes.Cell? {
    // x is turned from pixels to dp before the column lookup; null when it falls outside every
    // column.
    val column = SheetLayout.column((position.x / density).toDouble(), widths) ?: return null
    // Scroll depth in pixels, counting each item above the first visible one as exactly rowPx
    // tall.
    val scrolled = listState.firstVisibleItemIndex * rowPx + listState.firstVisibleItemScrollOffset
    // y in dp from the top of the body content.
    val y = ((position.y + scrolled) / density).toDouble()
    // With header set, SheetLayout.row decides; otherwise the row is y divided by the row height,
    // rounded down, and dropped when outside the sheet. Example: y 70 with a row height of 32
    // gives row 2.
    val row = if (header) SheetLayout.row(y, sheet.rows.size) else (y / SheetLayout.ROW_HEIGHT).toInt().takeIf { it in sheet.rows.indices }
    return row?.let { ViewerNotes.Cell(it, column) }
}

// MARK: Folder

@Composable
private fun FolderStage(files: List<OutputFile>, at: String, onOpen: (FolderRow) -> Unit) {
    val context = LocalContext.current
    // The rows are rebuilt only when the file list or the folder path changes.
    val rows = remember(files, at) { ViewerFolder.rows(files, at) }
    // An empty folder shows its empty state instead of a blank list.
    if (rows.isEmpty()) return EmptyState(Icons.Outlined.Folder, R.string.viewer_folder_empty)
    // One row builder, rebuilt only when the rows or the open callback change.
    val item = remember(rows, onOpen) { FolderRowItem(rows, onOpen, context) }
    LazyColumn(Modifier.fillMaxSize()) {
        // Items are keyed by row id so that rows keep their state when the list changes.
        items(rows.size, key = { rows[it].id }) { index -> item(this, index) }
    }
}

// MARK: Shared parts

/** Names a stage that could not be drawn and offers to try again. */
@Composable
internal fun Failed(detail: ViewerWhy, isDark: Boolean, onTry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Asleep has a fixed string; Said shows the sentence it carries.
        Text(
            when (detail) {
                is ViewerWhy.Asleep -> stringResource(R.string.viewer_mac_asleep)
                is ViewerWhy.Said -> sentence(detail.sentence)
            },
            color = if (isDark) Color.White else Palette.inkMid,
            style = RelayType.emptyLine,
            textAlign = TextAlign.Center,
        )
        // The retry button inverts its colours on the dark ground.
        Text(
            stringResource(R.string.viewer_try_again),
            Modifier.clip(CircleShape).background(if (isDark) Color.White else Palette.ink)
                .tapClickable("viewer.retry", ControlKind.GO, role = Role.Button, onClick = onTry)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            color = if (isDark) Color.Black else Palette.ground,
            style = RelayType.button,
        )
    }
}

/** The chip shown while marking: which version the marks go on, and the way out. */
@Composable
internal fun MarkingChip(onExit: () -> Unit, shownVersion: Int) {
    // The chip is centred at the top of the viewer.
    Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.TopCenter) {
        Row(
            Modifier.clip(CircleShape).background(Palette.ink)
                .tapClickable("viewer.mark.stop", ControlKind.GO, label = stringResource(R.string.viewer_stops_marking_hint), role = Role.Button, onClick = onExit)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reads like "Marking · v3", so the user sees which version the marks go on.
            Text(stringResource(R.string.viewer_marking) + " · v$shownVersion", color = Palette.ground, style = RelayType.meta)
            Text(stringResource(R.string.viewer_stop_marking), color = Palette.ground, style = RelayType.meta.copy(fontWeight = FontWeight.SemiBold))
        }
    }
}

/**
 * Maps each viewer sentence to its string resource; the when covers every case listed.
 */
@Composable
internal fun sentence(sentence: ViewerSentence): String = stringResource(
    when (sentence) {
        ViewerSentence.NoLongerHere -> R.string.viewer_no_longer_here
        ViewerSentence.NotAnswering -> R.string.viewer_not_answering
        ViewerSentence.DidNotOpen -> R.string.viewer_did_not_open
        ViewerSentence.VersionNotKept -> R.string.viewer_version_not_kept
        ViewerSentence.FolderDidNotOpen -> R.string.viewer_folder_did_not_open
    },
)

/** The word for a kind of output. */
@Composable
internal fun kindWord(kind: ViewerKind): String = stringResource(
    when (kind) {
        // Maps each output kind to the word used in the file card's size line.
        ViewerKind.Site -> R.string.viewer_kind_site
        ViewerKind.Game -> R.string.viewer_kind_game
        ViewerKind.IosApp -> R.string.viewer_kind_ios_app
        ViewerKind.Document -> R.string.viewer_kind_document
        ViewerKind.Slides -> R.string.viewer_kind_slides
        ViewerKind.Sheet -> R.string.viewer_kind_sheet
        ViewerKind.Picture -> R.string.viewer_kind_picture
        ViewerKind.Video -> R.string.viewer_kind_video
        ViewerKind.Audio -> R.string.viewer_kind_audio
        ViewerKind.Message -> R.string.viewer_kind_message
        ViewerKind.Booking -> R.string.viewer_kind_booking
        ViewerKind.Code -> R.string.viewer_kind_code
        ViewerKind.File -> R.string.viewer_kind_file
    },
)

/** The icon standing for a glyph. */
internal fun glyph(glyph: ViewerGlyph): ImageVector = when (glyph) {
    // Maps each glyph to an outlined Material icon; the file glyph uses the auto-mirrored icon so
    // it flips in right-to-left layouts.
    ViewerGlyph.WebApp -> Icons.Outlined.Language
    ViewerGlyph.Game -> Icons.Outlined.SportsEsports
    ViewerGlyph.IPhoneApp -> Icons.Outlined.PhoneIphone
    ViewerGlyph.Document -> Icons.Outlined.Description
    ViewerGlyph.Slides -> Icons.Outlined.Slideshow
    ViewerGlyph.Sheet -> Icons.Outlined.TableChart
    ViewerGlyph.Picture -> Icons.Outlined.Image
    ViewerGlyph.VideoOutput -> Icons.Outlined.Movie
    ViewerGlyph.AudioOutput -> Icons.Outlined.GraphicEq
    ViewerGlyph.Message -> Icons.Outlined.Email
    ViewerGlyph.Booking -> Icons.Outlined.EventAvailable
    ViewerGlyph.Code -> Icons.Outlined.Code
    ViewerGlyph.File -> Icons.AutoMirrored.Outlined.InsertDriveFile
    ViewerGlyph.Folder -> Icons.Outlined.Folder
}

/** The ink colour of the dark appearance, fully opaque. */
@Composable
internal fun darkInk(): Color = Color(Appearance.DARK.tokens.ink.or(0xFF000000.toInt()))
