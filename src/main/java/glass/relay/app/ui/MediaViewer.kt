/*
 * Presents a run of photos and videos full screen in a dialog, with paging, zoom, video playback
 * and per-item actions. MediaViewer only opens the dialog and tracks the screen. ViewerBody holds
 * its own copy of the items, which shrinks on delete, along with a pager and a ViewerCache that
 * keeps only the shown page's neighbourhood loaded. Each ViewerPage awaits its load and shows a
 * zoomable photo, a video or an empty line. Every video page shares one VideoPlayback, and only
 * the shown page attaches its player and polls it. boundedOffset and animateZoomTo hold and move
 * the zoom state that the gesture code changes.
 */
package glass.relay.app.ui

import android.media.MediaPlayer
import android.text.format.Formatter
import android.view.TextureView
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.glasses.GallerySaves
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.day.VideoClock
import glass.relay.bridge.day.ViewerCaption
import glass.relay.bridge.day.pageAfterDeleting
import glass.relay.bridge.day.pagesKept
import glass.relay.bridge.day.showsDots
import glass.relay.bridge.day.viewerActs
import glass.relay.bridge.day.viewerCaption
import glass.relay.bridge.day.viewerSaved
import glass.relay.bridge.steer.ControlKind
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The longest side a viewed photo is decoded at, about. */
private const val MAX_PIXEL = 1080

/**
 * The viewer over a fixed run of photos and videos, covering the screen as [id]: page through
 * them, zoom a photo, play a video, and keep, share, ask about or delete the one shown.
 * [onChanged] hears that the album changed.
 */
@Composable
fun MediaViewer(
    id: String,
    open: MediaViewerOpen,
    files: Map<String, File>,
    queue: AttachmentQueue?,
    onOpenRelay: () -> Unit,
    onChanged: () -> Unit,
    onClose: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        TrackScreen(id)
        ViewerBody(open, files, queue, onOpenRelay, onChanged, onClose)
    }
}

/** The viewer's pages and its bars; asking is offered only with [attachments] to ask through. */
@Composable
internal fun ViewerBody(
    open: MediaViewerOpen,
    files: Map<String, File>,
    attachments: AttachmentQueue?,
    onOpenRelay: () -> Unit,
    onDeleted: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as? RelayApplication
    val scope = rememberCoroutineScope()
    // The list is keyed on open, so a new open starts from its full list, and deletions only
    // shrink this copy.
    var items by remember(open) { mutableStateOf(open.items) }
    // The start page is clamped into range: a start of 7 with 3 items opens page 2, and an empty
    // list opens page 0. The page count lambda reads items, so the pager follows deletions.
    val pager = rememberPagerState(open.start.coerceIn(0, max(0, open.items.size - 1))) { items.size }
    // The cache is rebuilt when the files map changes, and its decodes use this composition's
    // scope.
    val cache = remember(files) { ViewerCache(app, files, scope, MAX_PIXEL) }
    // After a deletion the pager can briefly report a page past the new end, so page is clamped to
    // the last index; with no items it becomes -1.
    val page = min(pager.currentPage, items.size - 1)
    // The shown page and up to two on each side stay loaded; the rest are let go.
    LaunchedEffect(page, items) {
        // With no items there is nothing to keep or load.
        if (page < 0) return@LaunchedEffect
        val kept = PhotoRoll.pagesKept(page, items.size)
        // keep runs before warm, so pages that fell out of range are let go before the new
        // neighbours start loading.
        cache.keep(kept.map { items[it].id }.toSet())
        kept.forEach { cache.warm(items[it]) }
    }
    // One playback object for the whole viewer; video pages take turns attaching to it.
    val playback = remember { VideoPlayback(context) }
    val album = app?.imports?.album
    var savedHere by remember { mutableStateOf(emptySet<String>()) }
    // A save made here shows through savedHere, so the album is read once.
    val inGallery by produceState(emptySet<String>(), album) {
        // The album's saved names are read on the IO dispatcher; until that returns, inGallery is
        // the empty set.
        value = withContext(Dispatchers.IO) { savedNames(album) }
    }
    var confirmDelete by remember { mutableStateOf(false) }
    // With no item at the shown page nothing is drawn; the delete path closes the viewer when the
    // list empties.
    val item = items.getOrNull(page) ?: return
    // Which chips show depends on the item and on whether an attachment queue was given.
    val acts = PhotoRoll.viewerActs(item, attachments != null)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Pages are keyed by item id, so when an earlier item is deleted and indices shift, each
        // remaining page keeps its own state.
        HorizontalPager(pager, Modifier.fillMaxSize(), key = { items[it].id }) { index ->
            ViewerPage(items[index], cache, playback, index == pager.currentPage)
        }
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Close,
                stringResource(R.string.viewer_close),
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .tapClickable("media.close", ControlKind.GO, role = Role.Button, onClick = onClose)
                    .padding(10.dp),
                tint = Color.White,
            )
            Caption(item, files)
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (PhotoRoll.showsDots(items.size)) Dots(items.size, page)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (acts.save) {
                    // An item counts as saved if the album already had it or if it was saved
                    // during this viewing.
                    val saved = PhotoRoll.viewerSaved(item, inGallery, savedHere)
                    ActionChip(Icons.Outlined.Download, stringResource(if (saved) R.string.photos_saved else R.string.viewer_save), "media.save", ControlKind.CONSENT, enabled = !saved, item = item.id) {
                        // An item with no local file under its name makes the tap do nothing.
                        val file = files[item.name] ?: return@ActionChip
                        scope.launch {
                            val done = withContext(Dispatchers.IO) {
                                // The album is marked only after the gallery save succeeds and
                                // when there is an album to mark.
                                GallerySaves.one(context, file, item.isVideo).also { ok ->
                                    if (ok && album != null) GallerySaves.markSaved(album, listOf(item.name))
                                }
                            }
                            // savedHere changes back on the composition side, so the chip turns to
                            // its saved label and disables itself.
                            if (done) savedHere = savedHere + item.id
                        }
                    }
                }
                // The share chip appears only when the cache can give a file for this item.
                cache.shareable(item)?.let { file ->
                    ActionChip(Glyph.share, stringResource(R.string.photos_share), "media.share", ControlKind.GO, item = item.id) {
                        shareAll(context, listOf(file))
                    }
                }
                // Both checks are needed: acts.ask alone is not enough, and the non-null
                // attachments is what the lambda passes on.
                if (acts.ask && attachments != null) {
                    ActionChip(Glyph.ai, stringResource(R.string.photos_ask_relay), "media.ask", ControlKind.SEND, item = item.id) {
                        // Handing over suspends, so it runs in the viewer's scope rather than in
                        // the click.
                        scope.launch { handOverPhotos(attachments, onOpenRelay, listOf(item), files, null) }
                    }
                }
                if (acts.delete) {
                    ActionChip(Glyph.delete, stringResource(R.string.photos_delete), "media.delete", ControlKind.DELETE, item = item.id) {
                        confirmDelete = true
                    }
                }
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TrackedTextButton("media.delete.confirm", ControlKind.DELETE, {
                    confirmDelete = false
                    scope.launch {
                        // The delete finishes on the IO dispatcher before onDeleted tells the
                        // caller that the album changed.
                        withContext(Dispatchers.IO) { deleteChosen(listOf(item), album, files) }
                        onDeleted()
                        // The next page is worked out from the old page and the old size, before
                        // the item leaves the list; null means nothing is left, so the viewer
                        // closes.
                        val next = PhotoRoll.pageAfterDeleting(page, items.size)
                        items = items - item
                        if (next == null) onClose() else pager.scrollToPage(next)
                    }
                }) { Text(stringResource(R.string.photos_delete)) }
            },
            dismissButton = {
                TrackedTextButton("media.delete.cancel", ControlKind.GO, { confirmDelete = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            text = { Text(deleteWords(PhotoRoll.deleteQuestion(listOf(item))), color = Palette.ink, style = RelayType.body) },
            containerColor = Palette.raised,
        )
    }
}

/** Beside the close: the size of a phone copy, or that your AI keeps it; a video shows its bar instead. */
@Composable
private fun Caption(item: PhotoRoll.Item, files: Map<String, File>) {
    val context = LocalContext.current
    // The size is read again for each item id on the IO dispatcher, and it stays null while
    // reading or when the file is missing.
    val size by produceState<Long?>(null, item.id) {
        value = withContext(Dispatchers.IO) { files[item.name]?.takeIf { it.exists() }?.length() }
    }
    // A video caption gives no line because its control bar shows the time instead, and a Size
    // with no byte count also shows nothing.
    val line = when (val caption = PhotoRoll.viewerCaption(item, size)) {
        ViewerCaption.Bar -> null
        is ViewerCaption.Size -> caption.bytes?.let { Formatter.formatShortFileSize(context, it) }
        ViewerCaption.KeptByYourAI -> stringResource(R.string.photos_kept_by_ai)
    }
    if (line != null) Text(line, color = Color.White, style = RelayType.meta)
}

/** One dot a page, the shown one filled. */
@Composable
private fun Dots(count: Int, shown: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (i in 0 until count) {
            // The shown dot is solid white, and the others are white at 40% opacity.
            Box(Modifier.size(6.dp).clip(CircleShape).background(if (i == shown) Color.White else Color.White.copy(alpha = 0.4f)))
        }
    }
}

/** One page: the loaded photo or video, or the line that says why there is none. */
@Composable
private fun ViewerPage(item: PhotoRoll.Item, cache: ViewerCache, playback: VideoPlayback, current: Boolean) {
    // The initial value comes from cache.ready, so an item that is already loaded appears without
    // a spinner; otherwise the value is null until the cache's load is awaited.
    val loaded by produceState(cache.ready(item), item.id) { value = cache.load(item).await() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (val shown = loaded) {
            null -> CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
            is Loaded.Photo -> ZoomablePhoto(shown.image)
            is Loaded.Video -> VideoPage(shown.file, item.id, playback, current)
            Loaded.Unreadable -> EmptyState(Glyph.photos, R.string.viewer_did_not_open)
            Loaded.NotSent -> EmptyState(Glyph.photos, R.string.viewer_no_longer_kept)
        }
    }
}

/** A photo that zooms by pinch or double tap and pans while zoomed. */
@Composable
private fun ZoomablePhoto(image: ImageBitmap) {
    val scope = rememberCoroutineScope()
    // Scale and offset reset to unzoomed when the image changes, while the measured box size is
    // kept.
    val scale = remember(image) { mutableFloatStateOf(1f) }
    val offset = remember(image) { mutableStateOf(Offset.Zero) }
    val box = remember { mutableStateOf(IntSize.Zero) }
    // With animations off, zooming jumps instead of easing.
    val reduce = reduceMotion()
    // Taps and pinch-or-pan are read by two separate pointerInput blocks that share the same
    // scale, offset and box state.
    Image(
        image,
        null,
        Modifier
            .fillMaxSize()
            .onSizeChanged { box.value = it }
            .pointerInput(image) { detectZoomTaps(scale, scope, offset, reduce, image, box) }
            .pointerInput(image) { trackZoomPan(scale, offset, image, box) }
            .graphicsLayer {
                // Zoom is applied in the graphics layer at draw time, so changing it never
                // remeasures the image.
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
        contentScale = ContentScale.Fit,
    )
}

/**
 * Where a zoomed photo may sit: [raw] held so the photo, fitted to [box] and scaled by [scale],
 * never leaves a gap at an edge it covers.
 */
internal fun boundedOffset(image: ImageBitmap, box: MutableState<IntSize>, raw: Offset, scale: Float): Offset {
    // A zero-sized box or image gives no room to pan, so the photo stays centred.
    val bounds = box.value
    if (bounds.width == 0 || bounds.height == 0 || image.width == 0 || image.height == 0) return Offset.Zero
    // fit is the ContentScale.Fit factor. For example, a 2000×1000 image in a 1080×1920 box gives
    // fit = min(0.54, 1.92) = 0.54.
    val fit = min(bounds.width / image.width.toFloat(), bounds.height / image.height.toFloat())
    val spareX = max(0f, (image.width * fit * scale - bounds.width) / 2f)
    val spareY = max(0f, (image.height * fit * scale - bounds.height) / 2f)
    // Continuing the example at scale 2, the width is 2160, so spareX = 540; the height is 1080 <
    // 1920, so spareY = 0. A raw offset of (700, 50) is held at (540, 0).
    return Offset(raw.x.coerceIn(-spareX, spareX), raw.y.coerceIn(-spareY, spareY))
}

/** Eases the zoom to [target] at [to]; with [reduce], jumps there. */
internal fun animateZoomTo(
    scope: CoroutineScope,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    reduce: Boolean,
    target: Float,
    to: Offset,
) {
    // With reduced motion, the final zoom and offset are set at once and no coroutine is started.
    if (reduce) {
        scale.floatValue = target
        offset.value = to
        return
    }
    // The start values are captured before launching, so the tween moves from where the zoom was
    // when it was asked.
    val fromScale = scale.floatValue
    val fromOffset = offset.value
    scope.launch {
        // t runs from 0 to 1 over 220 ms and both values follow linearly: from scale 1 to 2.5, t =
        // 0.5 gives 1.75.
        animate(0f, 1f, animationSpec = tween(220)) { t, _ ->
            scale.floatValue = fromScale + (target - fromScale) * t
            offset.value = fromOffset + (to - fromOffset) * t
        }
    }
}

/** A photo decoded for the viewer, at about [px] on its short side. */
internal fun preview(file: File, px: Int): ImageBitmap? =
    square(null, PhotoRoll.Item.album(file.name), file, px).first?.asImageBitmap()

/** A video page: the picture, and while it is the shown page, its controls. */
@Composable
private fun VideoPage(file: File, id: String, playback: VideoPlayback, current: Boolean) {
    // Each file gets its own player, remembered for as long as the page shows that file.
    val player = remember(file) { MediaPlayer() }
    var ratio by remember(file) { mutableStateOf<Float?>(null) }
    DisposableEffect(player) {
        // A data source or prepare error is swallowed; ratio then stays null, so the page shows a
        // 16:9 box and no controls.
        try {
            player.setDataSource(file.path)
            player.setOnPreparedListener { mp ->
                ratio = if (mp.videoWidth > 0 && mp.videoHeight > 0) mp.videoWidth.toFloat() / mp.videoHeight else 16f / 9f
            }
            player.prepareAsync()
        } catch (_: Exception) {
        }
        // The returned disposal is what runs when the page leaves composition or the player
        // changes.
        PlayerDisposal(playback, id, player)
    }
    // The shown page holds the controls and is read four times a second; a page swiped away pauses.
    LaunchedEffect(ratio, current) {
        // Nothing happens until the player is prepared; the effect runs again once ratio is set.
        if (ratio == null) return@LaunchedEffect
        if (!current) {
            try {
                // isPlaying and pause can throw in some player states, and such errors are
                // ignored.
                if (player.isPlaying) player.pause()
            } catch (_: Exception) {
            }
            return@LaunchedEffect
        }
        // The loop only ends when the effect is cancelled, either because the page stops being
        // current or because it leaves composition.
        playback.attach(player, id)
        while (true) {
            playback.read()
            delay(250)
        }
    }
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { TextureView(it).apply { surfaceTextureListener = PlayerSurfaceListener(player) } },
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(ratio ?: (16f / 9f)),
        )
        // The bar shows only on the shown, prepared page whose id the shared playback is attached
        // to, so one page never shows another page's clock.
        if (current && ratio != null && playback.itemID == id) {
            VideoBar(playback, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 96.dp))
        }
    }
}

/** The video's controls: play, pause or replay, where it is, the bar to scrub, what is left. */
@Composable
private fun VideoBar(playback: VideoPlayback, modifier: Modifier) {
    // The clock is refreshed by the shown page's read loop, and this bar recomposes from it.
    val clock = playback.clock
    val width = remember { mutableFloatStateOf(1f) }
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val glyph = when (clock.tap) {
            VideoClock.Tap.Pause -> Icons.Outlined.Pause
            VideoClock.Tap.Play -> Icons.Outlined.PlayArrow
            VideoClock.Tap.Replay -> Icons.Outlined.Replay
        }
        // The label says pause only while the tap would pause; both play and replay use the play
        // label.
        val label = stringResource(if (clock.tap == VideoClock.Tap.Pause) R.string.viewer_pause else R.string.viewer_play)
        Icon(
            glyph,
            label,
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .tapClickable("media.play", ControlKind.SET, role = Role.Button, onClick = { playback.tap() })
                .padding(10.dp),
            tint = Color.White,
        )
        Text(clock.elapsedLabel, color = Color.White, style = RelayType.time)
        Box(
            Modifier
                .weight(1f)
                .height(28.dp)
                .onSizeChanged { width.floatValue = max(1, it.width).toFloat() }
                .pointerInput(playback) { awaitEachGesture { scrubGesture(playback, width) } },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.3f)))
            // The filled track is clock.fraction of the full width: a fraction of 0.25 fills a
            // quarter.
            Box(Modifier.fillMaxWidth(clock.fraction.toFloat()).height(3.dp).background(Color.White))
        }
        Text(clock.remainingLabel, color = Color.White, style = RelayType.time)
    }
}
