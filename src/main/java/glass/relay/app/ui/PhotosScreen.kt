package glass.relay.app.ui

import android.Manifest
import android.text.format.DateFormat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.glasses.GallerySaves
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.attach.AttachmentCaps
import glass.relay.bridge.day.BoxMediaEntry
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.GallerySaved
import glass.relay.bridge.day.GlassesCopyCard
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.glasses.ImportState
import glass.relay.bridge.steer.ControlKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventOutcome
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import java.util.ArrayList
import java.util.HashSet
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import glass.relay.app.telemetry.tapClickable
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import kotlin.ranges.coerceIn
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import glass.relay.bridge.day.Footage
import java.time.ZoneId
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.flow.FlowCollector
import androidx.compose.material3.Checkbox
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import glass.relay.app.telemetry.Presenters

// This file shows part 3 of 11 of the top-level declarations in PhotosScreen.kt.
// This part holds the RollGrid composable: a lazy photo grid with scroll tracking,
// month labels and a pinch gesture that changes the column count.
// Members used here, declared in other parts:
//   fun rollScroll(...)            (by name only)
//   fun rollGridContent(...)       (by name only)
//   fun rollGridScaleGesture(...)  (by name only)
//   class RollGridCollector        (by name only)
//   fun MonthNames(...)            (by name only)
//   @Composable fun FloatingMonth(roll: PhotoRoll, across: Int, scroll: State<RollScroll>, cursor: State<Int>, f: Dp)
/**
 * Gap between the grid's cells.
 */
private val GAP = 1.dp

/** Photo grid of the album and the glasses' box, with selection actions, a viewer and a delete dialog. */
@Composable
fun PhotosScreen(
    queue: AttachmentQueue?,
    onOpenRelay: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val app = context.applicationContext as? RelayApplication
    val locale = LocalConfiguration.current.locales[0]
    val is24Hour = DateFormat.is24HourFormat(context)
    // The clock is rebuilt only when the locale or the 24-hour setting changes.
    val clock = remember(locale, is24Hour) {
        DayClock(locale, is24Hour)
    }
    val scope = rememberCoroutineScope()
    val imports = app?.imports?.state?.collectAsState()?.value
    val glassesLinked = app?.glasses?.status?.collectAsState()?.value?.connected == true
    // Bumped to re-read the album and the box.
    var albumTick by remember { mutableIntStateOf(0) }
    val album = app?.imports?.album
    // Null means the album has not been read yet, which is different from an empty album. A
    // missing directory reads as an empty list. The read runs again when the import state changes
    // or albumTick is bumped.
    val photos by produceState<List<File>?>(null, imports, albumTick) {
        value = withContext(Dispatchers.IO) { album?.listFiles()?.toList().orEmpty() }
    }
    // Lists the box's media off the main thread, unless a copy is running.
    val copying = imports is ImportState.Copying || imports is ImportState.Starting
    var box by remember { mutableStateOf<List<BoxMediaEntry>>(emptyList()) }
    LaunchedEffect(copying, albumTick) {
        // The box is not listed while a copy is starting or running. When `copying` flips back to
        // false, the effect runs again and refreshes the box.
        if (copying || app == null) return@LaunchedEffect
        // A null listing keeps the previous box contents instead of clearing the grid.
        val listed = withContext(Dispatchers.IO) { app.boxEntries() }
        if (listed != null) box = listed
    }
    // Files are keyed by name, so two files with the same name keep only the last one. The same
    // names are passed in when the box items are built.
    val files = remember(photos) { photos.orEmpty().associateBy { it.name } }
    val roll = remember(photos, box, locale) {
        PhotoRoll(
            input = photos.orEmpty().map { PhotoRoll.Item.album(it.name) } +
                BoxMediaEntry.rollItems(box, files.keys),
            locale = locale,
        )
    }
    // Only the column count is saved, so the grid width survives recreation. The selected items
    // are not saved.
    var across by rememberSaveable { mutableIntStateOf(PhotoRoll.Columns.STANDARD.across) }
    val columns = PhotoRoll.Columns.stored(across)
    var viewer by remember { mutableStateOf<MediaViewerOpen?>(null) }
    var selecting by rememberSaveable { mutableStateOf(false) }
    var selection by remember { mutableStateOf(PhotoRoll.Selection()) }
    // Drops selected items the roll no longer holds.
    LaunchedEffect(roll) { selection = selection.keep(roll) }
    var confirmDelete by remember { mutableStateOf(false) }
    val asked = queue?.state?.collectAsState()?.value?.pending?.size ?: 0
    // Saved names are re-read whenever the photo list changes or albumTick is bumped.
    val saved by produceState(emptySet<String>(), photos, albumTick) {
        value = withContext(Dispatchers.IO) { savedNames(album) }
    }
    var askedOnOpen by remember { mutableStateOf(GallerySaves.savesNew(context)) }
    var declined by remember { mutableStateOf(GallerySaves.refused(context)) }
    val autoSave = PhotoRoll.AutoSave(askedOnOpen, declined)
    val hasUnsaved = GallerySaved.unsaved(photos.orEmpty().map { it.name }, saved).isNotEmpty()
    // What to do once the permission answer arrives.
    var pendingSave by remember { mutableStateOf<String?>(null) }

    // Each finished save bumps albumTick, which refreshes the album, the box and the saved set.
    fun saveAll() = saveImports(album, scope, context, view) { albumTick++ }

    val ask = rememberTrackedLauncher(
        "picker.permission.photos_save",
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        GallerySaves.answered(context, granted)
        declined = !granted
        // The pending action is read and cleared before acting on it. A later permission answer
        // then cannot repeat the save.
        val after = pendingSave
        pendingSave = null
        if (after == "all") {
            // A denial after a save-all request sends the user to the app settings instead of
            // saving.
            if (granted) saveAll()
            else openAppSettings(context)
        }
    }

    val state = imports?.let { GlassesCopyCard.of(it, glassesLinked, null) }
    // Progress is 0 unless a copy is running.
    val progress = (imports as? ImportState.Copying)?.percent ?: 0
    val headerHeight = 52.dp

    Box(Modifier.fillMaxSize().background(Palette.ground)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val foot: @Composable () -> Unit = {
                    PhotosFootSection(state, progress, autoSave, app, context)
                }
                when {
                    // Nothing is drawn until the first album read finishes, so an empty state
                    // never shows before the photos load.
                    photos == null -> {}
                    roll.items.isEmpty() -> Column(Modifier.fillMaxSize()) {
                        // This spacer reserves the floating header's height so the empty state is
                        // not drawn under it.
                        Spacer(Modifier.height(headerHeight))
                        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                            EmptyState(Glyph.photos, R.string.empty_no_photos)
                        }
                        foot()
                    }
                    else -> RollGrid(
                        app!!,
                        roll,
                        files,
                        columns,
                        headerHeight,
                        clock,
                        selecting,
                        selection,
                        foot,
                        { across = it.across },
                    ) { item ->
                        if (selecting) selection = selection.toggle(item)
                        else viewer = roll.opening(item.id)?.let { MediaViewerOpen(roll.items, it) }
                    }
                }
            }
            if (selecting) {
                ActionBar(
                    selection.allows(PhotoRoll.Selection.Act.Share, roll),
                    queue != null &&
                        selection.allows(PhotoRoll.Selection.Act.Ask, roll, AttachmentCaps.room(asked)),
                    selection.allows(PhotoRoll.Selection.Act.Delete, roll),
                    { shareAll(context, selection.items(roll).mapNotNull { files[it.name] }) },
                    {
                        askChosen(queue, context, scope, selection.items(roll), files, onOpenRelay) {
                            selection = selection.cleared()
                            selecting = false
                        }
                    },
                    { confirmDelete = true },
                )
            }
        }
        // The header is drawn after the column in the same Box, so it floats over the grid.
        FloatingHeader(
            headerHeight,
            selecting,
            selection,
            roll.items.isNotEmpty(),
            onBack,
            { selecting = true },
            {
                selecting = false
                selection = selection.cleared()
            },
        ) { dismiss ->
            SaveActions(autoSave, hasUnsaved, onSavesNew = { askedOnOpen = it; dismiss() }) {
                dismiss()
                if (GallerySaves.needsAsking(context)) {
                    pendingSave = "all"
                    ask.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    saveAll()
                }
            }
        }
        viewer?.let { open ->
            MediaViewer(
                "cover.photos.viewer",
                open,
                files,
                queue,
                onOpenRelay,
                { albumTick++ },
            ) { viewer = null }
        }
        if (confirmDelete) {
            // The selection is captured when the dialog is composed. Deletion acts on this
            // snapshot.
            val chosen = selection.items(roll)
            TrackAlert("alert.photos.delete")
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    TrackedTextButton("photos.delete", ControlKind.DELETE, {
                        confirmDelete = false
                        // Files are deleted off the main thread. Selection and mode are reset
                        // afterwards in the composition's scope, and albumTick is bumped so the
                        // album and the box are read again.
                        scope.launch {
                            withContext(Dispatchers.IO) { deleteChosen(chosen, album, files) }
                            selection = selection.cleared()
                            selecting = false
                            albumTick++
                        }
                    }) { Text(stringResource(R.string.photos_delete)) }
                },
                dismissButton = {
                    TrackedTextButton("photos.delete_cancel", ControlKind.GO, { confirmDelete = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                text = {
                    Text(
                        deleteWords(PhotoRoll.deleteQuestion(chosen)),
                        color = Palette.ink,
                        style = RelayType.body,
                    )
                },
                containerColor = Palette.raised,
            )
        }
    }
}

private fun readRevision(state: MutableIntState): Int = state.intValue

private fun readMedia(state: MutableState<List<BoxMediaEntry>>): List<BoxMediaEntry> = state.value

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun readViewer(state: MutableState<MediaViewerOpen?>): MediaViewerOpen? = state.value

private fun readSelecting(state: MutableState<Boolean>): Boolean = state.value

private fun setSelecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelection(state: MutableState<PhotoRoll.Selection>): PhotoRoll.Selection = state.value

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPicking(state: MutableState<Boolean>): Boolean = state.value

private fun setPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefused(state: MutableState<Boolean>): Boolean = state.value

private fun setRefused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Saves every photo in [dir] to the gallery off the main thread. A refusal is
 * remembered and sends the user to the app settings; a save that stored at
 * least one photo confirms it and bumps the revision.
 */
internal fun saveAll(
    dir: File?,
    scope: CoroutineScope,
    context: Context,
    view: View,
    refused: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // With no directory nothing runs: no save, no event and no change to the refusal flag.
    // The refusal flag is written on every outcome, so a later successful save resets a refusal
    // remembered from an earlier one.
    saveImports(dir, scope, context, view, { setRefused(refused, it) }) {
        setRevision(revision, readRevision(revision) + 1)
    }
}

private fun readFilter(state: MutableState<String>): String = state.value

@Suppress("LongParameterList", "detekt:CyclomaticComplexMethod", "detekt:LongMethod", "detekt:LambdaParameterEventTrailing")
/**
 * Applies one photo tap.
 *
 * In selecting state this toggles the photo into or out of the selection;
 * otherwise it opens the viewer on that photo.
 */
private fun onPhotoTapped(
    roll: PhotoRoll,
    selecting: MutableState<Boolean>,
    selection: MutableState<PhotoRoll.Selection>,
    viewer: MutableState<MediaViewerOpen?>,
    item: PhotoRoll.Item,
) {
    if (readSelecting(selecting)) {
        selection.value = readSelection(selection).toggle(item)
    } else {
        // An id the roll cannot open yields null, and the tap then does nothing.
        val index = roll.opening(item.id)
        if (index != null) {
            viewer.value = MediaViewerOpen(roll.items, index)
        }
    }
}

/**
 * Shares the cached files of the picked photos; photos without a cached file
 * are skipped.
 */
private fun sharePhotos(
    context: Context,
    roll: PhotoRoll,
    selection: MutableState<PhotoRoll.Selection>,
    cache: MutableMap<String, File>,
) {
    val chosen =
        readSelection(selection)
            .items(roll)
            .mapNotNull { cache[it.name] }
    shareAll(context, chosen)
}

@Suppress("LongParameterList")
/**
 * Leaves selection mode and hands the picked photos to the attachment queue
 * as one video job.
 */
private fun makeVideoFromSelection(
    roll: PhotoRoll,
    queue: AttachmentQueue?,
    context: Context,
    scope: CoroutineScope,
    selection: MutableState<PhotoRoll.Selection>,
    selecting: MutableState<Boolean>,
    clearPhotoError: () -> Unit,
    files: MutableMap<String, File>,
) {
    // Read the ordered items before the selection is cleared below; reading after clearing would
    // hand an empty list to the video job.
    val ordered = readSelection(selection).items(roll)
    setSelecting(selecting, false)
    selection.value = readSelection(selection).cleared()
    // The selection is cleared even when there is no queue to hand the job to.
    if (queue == null) return
    // The note is resolved before launching, so the job receives only the text and not the
    // context.
    val note = context.getString(R.string.photos_make_a_video)
    scope.launch {
        handOverPhotos(queue, clearPhotoError, ordered, files, note)
    }
}

/**
 * The day's photos as a grid of [columns] across, with month labels over the
 * grid and a pinch gesture that reports a new column count through [onColumns].
 */
@Composable
private fun RollGrid(
    application: RelayApplication,
    roll: PhotoRoll,
    map: Map<String, File>,
    columns: PhotoRoll.Columns,
    f: Dp,
    clock: DayClock,
    z: Boolean,
    selection: PhotoRoll.Selection,
    content: @Composable () -> Unit,
    onColumns: (PhotoRoll.Columns) -> Unit,
    onItem: (PhotoRoll.Item) -> Unit,
) {
    val density = LocalDensity.current

    val state = rememberLazyGridState()
    val size = roll.items.size
    val across = columns.across

    // Scroll position of the grid, shared by the month labels.
    val inset = with(density) { f.toPx() }
    val scroll =
        remember(state, across, size) {
            derivedStateOf { rollScroll(state.layoutInfo, across, size, inset) }
        }
    // Index of the last item in the grid.
    val last = size + 1
    val cursor = remember(scroll) { derivedStateOf { PhotoRoll.row(scroll.value.top, scroll.value.pitch) } }

    // Month labels keyed by their cell index.
    val months =
        remember(roll, across) { roll.labels(across).associateBy { it.row * across + it.column } }

    // Saveable, so the open-at-end jump happens once and is not repeated after the state is
    // restored.
    val opened = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(size) {
        // An empty roll leaves opened false, so the jump waits for the first photos.
        if (!opened.value && size > 0) {
            // The first time the roll has photos, it opens at its end.
            state.scrollToItem(last)
            // Set only after the scroll returns; if cancelled first, the jump is retried on the
            // next size.
            opened.value = true
        }
    }

    // Follow the roll down as photos land, but only when the view was at the
    // end of the roll. A snap rather than animateScrollToItem.
    val footFor = remember { mutableIntStateOf(-1) }
    val newestInView = remember { mutableStateOf(false) }
    // Keyed on state alone, so one collector lives as long as the grid state.
    LaunchedEffect(state) {
        snapshotFlow { state.layoutInfo }
            .collect(
                RollGridCollector(density, footFor, newestInView),
            )
    }
    val seen = remember { mutableIntStateOf(-1) }
    LaunchedEffect(size) {
        val target = size + 2
        // Follows only after the roll has opened and a previous size was recorded, when the size
        // really changed, and when the collector's foot marker matches that previous target. For
        // example, 10 to 11 photos moves seen from 12 to 13, and the snap happens only if footFor
        // is 12.
        if (opened.value && seen.intValue >= 0 && seen.intValue != target && footFor.intValue == seen.intValue) {
            state.scrollToItem(last)
        }
        // Recorded on every run, so the first run, with seen at -1, never snaps.
        seen.intValue = target
    }

    // Starts equal to z, so the first composition does not count as a toggle.
    val selectingSeen = remember { mutableStateOf(z) }
    LaunchedEffect(z) {
        if (z != selectingSeen.value) {
            selectingSeen.value = z
            if (newestInView.value) {
                // After the reflow lands, ease the view down to the newest
                // row.
                delay(60)
                state.animateScrollToItem(last)
            }
        }
    }

    // The roll with the month labels floating over it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Scale of the active pinch.
        val scale = remember { mutableFloatStateOf(1f) }
        LazyVerticalGrid(
            columns = GridCells.Fixed(across),
            modifier =
                Modifier
                    .fillMaxSize()
                    .pointerInput(columns) {
                        awaitEachGesture {
                            detectPinch(
                                columns,
                                onColumns,
                                scale,
                            )
                        }
                    },
            state = state,
            verticalArrangement = Arrangement.spacedBy(GAP),
            horizontalArrangement = Arrangement.spacedBy(GAP),
        ) {
            fillRollGridItems(
                roll,
                f,
                application,
                map,
                clock,
                z,
                selection,
                onItem,
                content,
                this,
            )
        }

        // Drawn after the grid, so the labels sit on top of it.
        MonthNames(state, months, cursor)

        FloatingMonth(
            roll,
            across,
            scroll,
            cursor,
            f,
        )
    }
}

private fun fillRollGridItems(
  roll: PhotoRoll,
  head: Dp,
  app: RelayApplication,
  files: Map<String, File>,
  day: DayClock,
  following: Boolean,
  selection: PhotoRoll.Selection,
  onOpen: (PhotoRoll.Item) -> Unit,
  onMoments: @Composable () -> Unit,
  grid: LazyGridScope,
) {
  // The head spans a full row and takes index 0, so roll item i sits at grid index i + 1.
  // MonthNames and rollScroll rely on this offset.
  grid.gridItem("head", { GridItemSpan(maxLineSpan) }, rollGridHead(head))
  roll.items.forEach { item ->
    grid.gridItem(
      key = item.id,
      content = rollGridItem(app, item, files, day, following, selection, onOpen),
    )
  }
  // The foot comes last, at index items.size + 1, and also spans a full row.
  grid.gridItem("foot", { GridItemSpan(maxLineSpan) }, rollGridFoot(onMoments))
}

/**
 * Draws a month pill over each visible label row that PhotoRoll draws in the grid. Recomposes
 * only when the set of shown labels changes.
 */
@Composable
private fun MonthNames(grid: LazyGridState, names: Map<Int, PhotoRoll.Label>, cols: State<Int>) {
  val visible by
    remember(names) {
      derivedStateOf {
        val shown = grid.layoutInfo.visibleItemsInfo.mapTo(HashSet()) { it.index }
        names.entries.filterTo(ArrayList()) { (group, label) ->
          group + 1 in shown && PhotoRoll.drawsInGrid(label, cols.value)
        }
      }
    }
  visible.forEach { (group, label) ->
    // Follows the label row's offset; parked far off screen once the row is not laid out.
    val pos =
      remember<Density.() -> IntOffset>(grid, group) {
        {
          grid.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == group + 1 }
            ?.offset ?: IntOffset(0, -100_000)
        }
      }
    Box(Modifier.offset(pos).padding(start = 12.dp, top = 12.dp), Alignment.TopStart) {
      MonthPill(label.heading)
    }
  }
}

/** Scroll position below the head, read from the first visible roll item in 1..anchor and its
 *  row pitch, else from the head item's bottom edge. Double.MAX_VALUE when neither is visible. */
private fun rollScroll(grid: LazyGridLayoutInfo, cols: Int, anchor: Int, headPx: Float): RollScroll {
  val visible = grid.visibleItemsInfo
  val item = visible.firstOrNull { it.index in 1..anchor }
  val pitch = (grid.mainAxisItemSpacing + (item?.size?.height ?: 0)).toDouble()
  return when {
    // If the pitch is only the spacing, the item has zero height and cannot give a row pitch, so
    // the head edge is used instead.
    item != null && pitch > grid.mainAxisItemSpacing ->
      RollScroll((headPx - (item.offset.y - (item.index - 1) / cols * pitch)).toDouble(), pitch)
    else -> {
      val head = visible.firstOrNull { it.index == 0 }
      if (head == null) {
        RollScroll(Double.MAX_VALUE, pitch)
      } else {
        RollScroll(
          (headPx - (head.offset.y + head.size.height + grid.mainAxisItemSpacing)).toDouble(),
          pitch,
        )
      }
    }
  }
}

/**
 * Whether the grid sits at its foot: true with nothing visible, false unless the last item is
 * visible, otherwise PhotoRoll decides from the last item's overhang past the viewport in dp.
 */
internal fun atFoot(grid: LazyGridLayoutInfo, density: Float): Boolean {
  val last = grid.visibleItemsInfo.lastOrNull() ?: return true
  if (last.index != grid.totalItemsCount - 1) return false
  return PhotoRoll.followsFoot(
    0.0,
    (last.offset.y + last.size.height - grid.viewportEndOffset).toDouble() / density,
  )
}

/** Adds a keyed grid item whose content does not use the item scope. */
private fun LazyGridScope.gridItem(
  key: Any?,
  span: (LazyGridItemSpanScope.() -> GridItemSpan)? = null,
  content: @Composable () -> Unit,
) {
  item(key = key, span = span) { content() }
}

@Composable
private fun FloatingMonth(
    roll: PhotoRoll,
    viewportTop: Int,
    scroll: State<RollScroll>,
    firstVisible: State<Int>,
    topReserve: Dp,
) {
    val label = roll.heading(firstVisible.value, viewportTop) ?: return
    val density = LocalDensity.current
    // A 30dp estimate is used until onSizeChanged reports the real height.
    val pillHeight = remember { mutableIntStateOf(with(density) { 30.dp.roundToPx() }) }
    val gapPx = with(density) { 4.dp.toPx() }
    // Vertical offset of the pill, adjusted by the position of the next label in the roll.
    val pinY: Density.() -> IntOffset = remember(scroll, roll, firstVisible, viewportTop, gapPx) {
        {
            // Reading the State values inside this lambda defers them to placement, so scrolling
            // moves the pill without recomposing this function.
            val s = scroll.value
            val nextHeading = roll.nextLabel(firstVisible.value, viewportTop)
            // Next label's offset from the viewport top, e.g. row 10, pitch 120, top 1100 gives
            // 100; null when there is no next label.
            val nextRel = nextHeading?.let { it.row * s.pitch - s.top }
            // The measured pill height plus a 4dp gap is passed to push.
            IntOffset(0, PhotoRoll.push(nextRel, pillHeight.intValue.toDouble() + gapPx).roundToInt())
        }
    }
    Box(
        modifier = Modifier
            .padding(start = 12.dp, top = topReserve + 12.dp)
            .offset(pinY)
            .onSizeChanged { pillHeight.intValue = it.height },
        contentAlignment = Alignment.TopStart,
    ) {
        MonthPill(label)
    }
}

@Composable
private fun MonthPill(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .wrapContentWidth(unbounded = true)
            .clip(CircleShape)
            .background(Palette.ground.copy(alpha = 0.88f))
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .semantics(mergeDescendants = false) { heading() },
        color = Palette.ink,
        softWrap = false,
        maxLines = 1,
        style = RelayType.rowTitle,
    )
}

/**
 * Header drawn over the photo grid. It shows the title in normal mode and the selection count
 * while selecting.
 */
@Composable
private fun FloatingHeader(
    headerHeight: Dp,
    selecting: Boolean,
    selection: PhotoRoll.Selection,
    selectEnabled: Boolean,
    onBack: () -> Unit,
    onSelect: () -> Unit,
    onCancel: () -> Unit,
    menu: @Composable (onDismiss: () -> Unit) -> Unit,
) {
    // The scrim runs 16dp below the header row so the fade to transparent ends below the controls
    // rather than at their edge.
    val scrimHeight = headerHeight + 16.dp
    val circleFill = Palette.surface.copy(alpha = 0.9f)
    // Scrim behind the header: the ground color fading out towards the bottom.
    Box(
        Modifier
            .fillMaxWidth()
            .height(scrimHeight)
            .background(
                Brush.verticalGradient(
                    0f to Palette.ground.copy(alpha = 0.85f),
                    0.7f to Palette.ground.copy(alpha = 0.55f),
                    1f to Palette.ground.copy(alpha = 0f),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Circle back button.
            val backLabel = stringResource(R.string.job_back)
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(circleFill)
                    .tapClickable(
                        "photos.back", ControlKind.GO, label = backLabel,
                        role = Role.Button, onClick = onBack,
                    )
                    .semantics { contentDescription = backLabel },
                contentAlignment = Alignment.Center,
            ) {
                // Left null because the enclosing box already carries the label, which avoids a
                // duplicate announcement.
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Palette.ink,
                )
            }
            // Takes up the free width, pushing the trailing controls to the end of the row.
            Spacer(Modifier.weight(1f))
            // Normal mode: the menu button and Select; while selecting, Cancel only.
            if (selecting) {
                val cancelLabel = stringResource(R.string.photos_select_cancel)
                Text(
                    text = cancelLabel,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(circleFill)
                        .tapClickable(
                            "photos.select_cancel", ControlKind.SET,
                            role = Role.Button, onClick = onCancel,
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Palette.ink,
                    style = RelayType.button,
                )
            } else {
                // One clip and fill around both the menu button and Select makes them a single
                // pill. This is why Select has only 4dp of start padding.
                Row(
                    Modifier.clip(CircleShape).background(circleFill),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Because this state is remembered only inside the non-selecting branch, it
                    // leaves composition when selection starts, so the menu closes and always
                    // reopens closed afterwards.
                    var menuOpen by remember { mutableStateOf(false) }
                    val menuLabel = stringResource(R.string.photos_more)
                    Box(
                        Modifier
                            .size(44.dp)
                            .tapClickable(
                                "photos.menu", ControlKind.SET, label = menuLabel,
                                role = Role.Button,
                            ) { menuOpen = true }
                            .semantics { contentDescription = menuLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Left null for the same reason as the back icon: the box supplies the
                        // label.
                        Icon(
                            Icons.Outlined.MoreHoriz,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Palette.ink,
                        )
                        // Declared inside the 44dp button box so the dropdown is anchored to that
                        // button.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = Palette.raised,
                        ) {
                            // The menu content receives the dismiss callback so its items can
                            // close the menu after acting.
                            menu { menuOpen = false }
                        }
                    }
                    // Dimmed and not tappable while selecting is disabled.
                    val selectLabel = stringResource(R.string.photos_select)
                    Text(
                        text = selectLabel,
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .tapClickable(
                                "photos.select", ControlKind.SET,
                                enabled = selectEnabled, role = Role.Button, onClick = onSelect,
                            )
                            .padding(start = 4.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                        color = if (selectEnabled) Palette.ink else Palette.inkDim,
                        style = RelayType.button,
                    )
                }
            }
        }
        // Centered title over the row.
        val title = if (!selecting) {
            stringResource(R.string.photos_title)
        } else {
            // A null titleCount falls back to the generic "select items" title. The count is
            // passed twice: once to pick the plural form and once as the format argument.
            selection.titleCount?.let { pluralStringResource(R.plurals.photos_n_selected, it, it) }
                ?: stringResource(R.string.photos_select_items)
        }
        // Equal 104dp insets on both sides keep the title centered on the full width while leaving
        // room for the side controls. On the left, the 8dp row padding plus the 44dp back button
        // already take 52dp.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .height(headerHeight)
                .padding(horizontal = 104.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = Palette.ink,
                style = RelayType.rowTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Action bar shown while photos are selected.
// It lays out the share, ask and delete controls in rows and boxes.
@Composable
private fun ActionBar(
    shareEnabled: Boolean,
    askActive: Boolean,
    deleteEnabled: Boolean,
    onShare: () -> Unit,
    onAsk: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Palette.ground).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both side boxes have equal weight, so they split the leftover width evenly and keep the
        // pill centred whatever its label width.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BarGlyph(Icons.Outlined.Share, stringResource(R.string.photos_share),
                "photos.selection.share", ControlKind.LEAVE, shareEnabled, onShare)
        }
        // Taps reach onAsk only while askActive. Clip comes before background so the fill is
        // round, and padding comes after the tap handler so the 24 dp sides also respond. The pill
        // is at least 44 dp tall.
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .background(if (askActive) Palette.ink else Palette.surface)
                .tapClickable("photos.selection.ask", ControlKind.SEND, enabled = askActive, role = Role.Button, onClick = onAsk)
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and label share one color, which is set against the pill's fill in each state.
            val contentColor = if (askActive) Palette.ground else Palette.inkDim
            // The label beside it already names the action.
            Icon(
                imageVector = Glyph.chat,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = contentColor,
            )
            // A single line keeps the pill at one row of text.
            Text(
                text = stringResource(R.string.photos_ask_relay),
                style = RelayType.button,
                color = contentColor,
                maxLines = 1,
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            BarGlyph(Icons.Outlined.Delete, stringResource(R.string.photos_delete),
                "photos.selection.delete", ControlKind.DELETE, deleteEnabled, onDelete)
        }
    }
}

/** Round bar button; the icon is dimmed while [active] is false. */
@Composable
private fun BarGlyph(
    vector: ImageVector,
    description: String,
    label: String,
    kind: ControlKind,
    active: Boolean,
    onClick: () -> Unit,
) {
    // Clipping before tapClickable keeps the press indication inside the 44 dp circle.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .tapClickable(
                id = label,
                kind = kind,
                enabled = active,
                label = description,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // The description sits on the button so assistive tools announce one labelled
                // control.
                this.contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, which keeps the label from being read twice.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (active) Palette.ink else Palette.inkDim,
        )
    }
}

// MARK: - Footer

/**
 * The copy row with its progress while a copy card exists; otherwise the
 * settings row when access is refused.
 */
@Composable
internal fun Foot(
    copy: GlassesCopyCard?,
    percent: Int,
    autoSave: PhotoRoll.AutoSave,
    onCopy: () -> Unit,
    onCancel: () -> Unit,
    onSettings: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The first slot is an AccessRow whose click does nothing.
        HoldsPlace(
            { AccessRow(onSettings = {}) },
            {
                // A copy card takes precedence over refused access; when there is neither, this
                // slot draws nothing.
                if (copy != null) {
                    Column {
                        CopyRow(copy = copy, onCopy = onCopy, onCancel = onCancel)
                        // A null progress draws no line, so the copy row can show without a bar.
                        copy.progress(percent)?.let { ProgressLine(it.toDouble()) }
                    }
                } else if (autoSave.saysRefused) {
                    AccessRow(onSettings = onSettings)
                }
            },
        )
    }
}

/**
 * Two-slot container that places [cells] beneath [label].
 *
 * @param cells content placed in the slot beneath the label
 * @param label content placed at the top
 */
@Composable
private fun HoldsPlace(cells: @Composable () -> Unit, label: @Composable () -> Unit) {
    Layout(
        contents = listOf(cells, label),
        measurePolicy = remember {
            // The destructuring order must match listOf(cells, label) above: the first list holds
            // the cells and the second holds the label.
            MultiContentMeasurePolicy { (cellMeasurables, labelMeasurables), constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val labelPlaceables = labelMeasurables.map { it.measure(loose) }
                val cellPlaceables = cellMeasurables.map { it.measure(loose) }
                // An empty slot gives height 0, so the cells then start at the top.
                val labelHeight = labelPlaceables.maxOfOrNull { it.height } ?: 0
                val cellsHeight = cellPlaceables.maxOfOrNull { it.height } ?: 0
                // The width is that of the widest child in either slot, clamped to the
                // constraints. For example, a label 120 wide over cells 200 wide gives 200.
                val width = (labelPlaceables + cellPlaceables).maxOfOrNull { it.width } ?: 0
                // The height is the sum of both slots, for example 20 + 100 = 120, clamped to the
                // constraints.
                layout(
                    constraints.constrainWidth(width),
                    constraints.constrainHeight(labelHeight + cellsHeight),
                ) {
                    labelPlaceables.forEach { it.placeRelative(0, 0) }
                    // The cells start one label height lower.
                    cellPlaceables.forEach { it.placeRelative(0, labelHeight) }
                }
            }
        },
    )
}

/**
 * Row shown when photo access is off, with a button that leaves for the settings.
 */
@Composable
private fun AccessRow(onSettings: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .heightIn(min = 68.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(start = 18.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Glyph.picture, null, Modifier.width(24.dp), tint = Palette.inkMid)
        Text(
            stringResource(R.string.photos_access_off),
            Modifier.weight(1f),
            color = Palette.ink,
            style = RelayType.rowTitle,
        )
        // Clipping before the click keeps its ripple inside the pill, and the padding after it
        // makes the whole padded area tappable.
        Text(
            stringResource(R.string.photos_access_settings),
            Modifier
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .tapClickable("photos.access_settings", ControlKind.LEAVE, role = Role.Button, onClick = onSettings)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = Palette.ink,
            style = RelayType.button,
        )
    }
}

@Composable
private fun ProgressLine(fraction: Double) {
    Box(
        Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .height(3.dp)
            .clip(CircleShape)
            .background(Palette.surface),
    ) {
        // The fraction is clamped, so 1.4 fills the track and -0.2 leaves it empty.
        Box(
            Modifier.fillMaxHeight().fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                .background(Palette.ink),
        )
    }
}

// One photo tile: its picture, spoken label, video length and selection mark.
@Composable
internal fun Cell(
    app: RelayApplication,
    item: PhotoRoll.Item,
    file: File?,
    clock: DayClock,
    selected: Boolean?,
    pinned: Boolean,
    onClick: () -> Unit,
) {
    // Decode size for the thumbnail: 160dp in pixels at the current density, for example 320 px at
    // density 2.0.
    val targetPx = LocalDensity.current.run { 160.dp.roundToPx() }

    // The frame grab runs off the main thread; Compose recomposes when it lands.
    val scene = produceState<Pair<Bitmap?, Double?>>(initialValue = null to null, key1 = item.id) {
        // Keyed on item.id only, so a changed file or density keeps the earlier result. Until the
        // load lands, both values stay null and the fallbacks below show.
        value = withContext(Dispatchers.IO) { square(app, item, file, targetPx) }
    }

    // Prefer the item's own duration; fall back to the one read with the thumbnail.
    val seconds = item.seconds ?: scene.value.second
    // seconds may still be null here; the label is built from whatever is known, in the first
    // configured locale.
    val spoken = spokenWords(
        item.spoken(seconds, clock, ZoneId.systemDefault(), LocalConfiguration.current.locales[0]),
    )

    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(Palette.surface)
            .tapClickable(
                id = "photos.cell",
                kind = ControlKind.GO,
                item = item.id,
                role = Role.Image,
                onClick = onClick,
            )
            // The cell is announced by its spoken label only; the marks inside are not read out.
            .clearAndSetSemantics {
                contentDescription = spoken
                // Selection is only reported when it is known.
                selected?.let { this.selected = it }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val image = scene.value.first
        // The branch order matters: a loaded frame always wins, and a photo that has a file but no
        // frame yet shows only the surface colour.
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (file == null && !item.isVideo) {
            // A photo without a file shows a placeholder glyph.
            Icon(
                imageVector = Glyph.picture,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(24.dp),
                tint = Palette.inkDim,
            )
        } else if (item.isVideo) {
            // A video without a frame shows a play mark in the centre of the cell.
            Icon(
                imageVector = Icons.Outlined.PlayArrow,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center),
                tint = Palette.inkDim,
            )
        }

        // Videos of at least a second show their length in the corner.
        if (item.isVideo && seconds != null && seconds >= 1.0) {
            Text(
                text = Footage.timecode(seconds),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(CircleShape)
                    .background(Palette.ground.copy(alpha = 0.72f))
                    .padding(horizontal = 4.dp + 2.dp),
                color = Palette.ink,
                style = RelayType.time,
            )
        }

        // Dims the whole cell while it is pinned.
        if (pinned) {
            // Drawn after the timecode so it dims the length label as well, but before the check
            // mark, which stays at full strength.
            Box(
                Modifier.matchParentSize().background(Palette.ground.copy(alpha = 0.6f)),
            )
        }

        // A picked item gets a check mark in its bottom corner.
        if (selected == true) {
            // Shares the bottom corner with the timecode, so on a picked video it is drawn over
            // the length.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .size(25.dp)
                    .clip(CircleShape)
                    .background(Palette.ground)
                    .border(1.5.dp, Palette.ground, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 22dp icon sits inside the 25dp circle, leaving a thin ring of the ground
                // colour around it.
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Palette.ink,
                )
            }
        }
    }
}

@Composable
private fun spokenWords(spoken: PhotoRoll.Spoken): String = buildList {
    // Kind first, then the length, then when it was taken.
    // 먼저 종류, 그다음 길이, 그다음 촬영 시각을 말합니다.
    add(stringResource(
        if (spoken.isVideo) R.string.photos_video else R.string.photos_photo,
    ))
    // Zero parts are left out. For example, 1 h 0 min 5 s speaks only the hours and seconds, and
    // an all-zero length adds nothing.
    spoken.length?.let { length ->
        if (length.hours > 0) {
            add(pluralStringResource(R.plurals.photos_spoken_hours, length.hours, length.hours))
        }
        if (length.minutes > 0) {
            add(pluralStringResource(R.plurals.photos_spoken_minutes, length.minutes, length.minutes))
        }
        if (length.seconds > 0) {
            add(pluralStringResource(R.plurals.photos_spoken_seconds, length.seconds, length.seconds))
        }
    }
    // The time phrase is added only when both day and time are known.
    if (spoken.day != null && spoken.time != null) {
        add(stringResource(R.string.photos_spoken_at, spoken.day!!, spoken.time!!))
    }
}.joinToString(", ")

/** The wording of the delete question for its kind and count.
 *  종류와 개수에 맞는 삭제 질문 문구입니다. */
@Composable
fun deleteWords(q: PhotoRoll.DeleteQuestion): String = when (q.kind) {
    PhotoRoll.DeleteQuestion.Kind.Photo ->
        stringResource(R.string.photos_delete_photo)
    PhotoRoll.DeleteQuestion.Kind.Video ->
        stringResource(R.string.photos_delete_video)
    PhotoRoll.DeleteQuestion.Kind.Photos ->
        stringResource(R.string.photos_delete_photos, q.count)
    PhotoRoll.DeleteQuestion.Kind.Videos ->
        stringResource(R.string.photos_delete_videos, q.count)
    PhotoRoll.DeleteQuestion.Kind.Items ->
        stringResource(R.string.photos_delete_items, q.count)
}

/**
 * Adds each item that has a file and can be handed over to the queue — videos as files, photos
 * as photos — and returns how many the queue took.
 *
 * 파일이 있고 넘길 수 있는 항목을 큐에 추가합니다. 비디오는 파일로, 사진은 사진으로 추가하며,
 * 큐가 받은 수를 돌려줍니다.
 */
fun hand(
    items: List<PhotoRoll.Item>,
    files: Map<String, File>,
    queue: AttachmentQueue,
): Int = items.count { item ->
    val file = files[item.name] ?: return@count false
    // Items with a file that cannot be handed over are skipped here and are not counted.
    if (!item.canHandOver) {
        return@count false
    }
    val uri = Uri.fromFile(file)
    // count tallies the Boolean each add returns, so items the queue refuses are not counted.
    if (item.isVideo) queue.addFile(uri) else queue.addPhoto(uri, file.name)
}

/**
 * Shares the chosen files through the system chooser. The type is the image wildcard when all
 * files are photos, the video wildcard when all are videos, and any type when they are mixed.
 *
 * 고른 파일을 시스템 선택기로 공유합니다. 모두 사진이면 이미지 형식, 모두 비디오면 비디오
 * 형식, 섞여 있으면 모든 형식으로 보냅니다.
 */
internal fun shareAll(context: Context, chosen: List<File>) {
    // This early return also keeps an empty list from matching the all-videos branch, where 0
    // equals the size.
    if (chosen.isEmpty()) return
    // putParcelableArrayListExtra needs an ArrayList, not any List.
    val uris = ArrayList(chosen.map { sharedUri(context, it) })
    val videoCount = chosen.count { PhotoRoll.isVideo(it.name) }
    val type = when {
        videoCount == 0 -> "image/*"
        videoCount == chosen.size -> "video/*"
        else -> "*/*"
    }
    // One file goes as ACTION_SEND with a single stream, and several go as ACTION_SEND_MULTIPLE.
    val send = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.single())
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    }.apply {
        this.type = type
        // Lets the receiving app read the shared URIs.
        // 받는 앱이 공유된 URI를 읽을 수 있게 합니다.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // NEW_TASK lets this start from a context that is not an Activity.
        Presenters.share("picker.share.photos", context, Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        // No app can take the share; nothing to do.
        // 공유를 받을 앱이 없으면 아무것도 하지 않습니다.
    }
}

/**
 * Confirmation haptic; below API 30, where CONFIRM is missing, the virtual-key click.
 *
 * 확인 햅틱입니다. CONFIRM이 없는 API 30 미만에서는 가상 키 클릭을 사용합니다. */
fun succeeded(view: View) {
    view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        },
    )
}

/**
 * Opens this app's system settings page; a failed launch is ignored.
 *
 * 이 앱의 시스템 설정 화면을 엽니다. 실행에 실패하면 무시합니다.
 */
internal fun openAppSettings(context: Context) {
    try {
        // NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
}

internal fun setPhotosIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun readFiles(state: State<List<File>>): List<File> = state.value

private fun setBoxMedia(state: MutableState<List<BoxMediaEntry>>, list: List<BoxMediaEntry>) { state.value = list }

private fun setSelectedIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setMediaViewer(state: MutableState<MediaViewerOpen?>, open: MediaViewerOpen?) { state.value = open }

internal fun setSelection(state: MutableState<PhotoRoll.Selection>, selection: PhotoRoll.Selection) { state.value = selection }

private fun readIds(state: State<Set<String>>): Set<String> = state.value

internal fun setPhotosText(state: MutableState<String>, s: String) { state.value = s }

private fun decodeFile(file: File, px: Int): Bitmap? = try {
    // Largest power-of-two sample that keeps both sides at least px.
    // 양쪽이 모두 px 이상으로 남는 가장 큰 2의 거듭제곱 샘플을 찾습니다.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // Example: a 4000×3000 file with px 500 stops at sample 4, because sample 8 would give a
    // height of 375. That decodes to 1000×750. If the bounds pass fails, the width and height are
    // negative, so the loop is skipped and sample stays 1.
    while (bounds.outWidth / (sample * 2) >= px && bounds.outHeight / (sample * 2) >= px) {
        sample *= 2
    }
    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
} catch (_: Exception) {
    null
}

/**
 * The tile picture for an item and, for a video, its length in seconds. A file on disk is
 * decoded or read directly; a box photo without a file is fetched. Blocks.
 *
 * 항목의 타일 그림과, 비디오라면 초 단위 길이입니다. 디스크에 파일이 있으면 바로 디코딩하거나
 * 읽고, 파일이 없는 박스 사진은 가져옵니다. 블로킹 호출입니다.
 */
internal fun square(app: RelayApplication?, item: PhotoRoll.Item, file: File?, px: Int): Pair<Bitmap?, Double?> {
    if (file != null) {
        if (!item.isVideo) return decodeFile(file, px) to null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            // The duration comes as a millisecond string, so "90500" becomes 90.5 seconds. A
            // missing or non-numeric value gives null seconds while the frame is still returned.
            val seconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { it / 1000.0 }
            retriever.getFrameAtTime(0L) to seconds
        } catch (_: Exception) {
            null to null
        } finally {
            // Release runs on both paths. A failing release is swallowed so it cannot replace the
            // result already chosen.
            try {
                retriever.release()
            } catch (_: Exception) {}
        }
    }
    // A video with no file gets neither a picture nor a length. So does anything when app is null.
    if (!item.isVideo && app != null) {
        // Box item ids carry a "box:" prefix that the bytes path does not take. An id without the
        // prefix passes through unchanged.
        val fetched = BoxPictures.fetch(app, BoxMediaEntry.bytesPath(item.id.removePrefix("box:")))
        return fetched?.bitmap to null
    }
    return null to null
}


internal fun setGridIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun setGridCount(state: MutableIntState, i: Int) { state.intValue = i }

internal fun setFloatState(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun readMonthEntries(state: State<List<Map.Entry<Int, PhotoRoll.Label>>>): List<Map.Entry<Int, PhotoRoll.Label>> = state.value

private fun setMonthIndex(state: MutableIntState, i: Int) { state.intValue = i }

private fun readSquare(state: State<Pair<Bitmap?, Double?>>): Pair<Bitmap?, Double?> = state.value

/** The head of the grid: room for the floating header. */
private fun rollGridHead(head: Dp): @Composable () -> Unit = { Spacer(Modifier.height(head)) }

/** One cell of the grid. */
private fun rollGridItem(
    app: RelayApplication,
    item: PhotoRoll.Item,
    files: Map<String, File>,
    clock: DayClock,
    selecting: Boolean,
    selection: PhotoRoll.Selection,
    onOpen: (PhotoRoll.Item) -> Unit,
): @Composable () -> Unit = { PhotoCell(app, item, files, clock, selecting, selection, onOpen) }

/** The foot of the grid: whatever the screen puts under the roll. */
private fun rollGridFoot(foot: @Composable () -> Unit): @Composable () -> Unit = foot

/**
 * Watches the grid's layout: [footFor] holds the item count the grid last sat at its foot with
 * (-1 when not at the foot), and [newestInView] whether the newest photo shows.
 */
private class RollGridCollector(
    private val density: Density,
    private val footFor: MutableIntState,
    private val newestInView: MutableState<Boolean>,
) : FlowCollector<LazyGridLayoutInfo> {
    override suspend fun emit(value: LazyGridLayoutInfo) {
        footFor.intValue = if (atFoot(value, density.density)) value.totalItemsCount else -1
        // The newest photo sits just above the foot.
        val newest = value.totalItemsCount - 2
        newestInView.value = value.visibleItemsInfo.any { it.index == newest }
    }
}

private fun setRevision(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Saves every unsaved photo in [dir] to the gallery; [onRefused] hears each outcome's refusal and
 * [onSaved] runs once a save stored at least one.
 */
private fun saveImports(
    dir: File?,
    scope: CoroutineScope,
    context: Context,
    view: View,
    onRefused: (Boolean) -> Unit = {},
    onSaved: () -> Unit,
) {
    if (dir == null) return
    scope.launch {
        // Only the gallery write runs on the IO dispatcher; recording, state updates and feedback
        // resume in the scope's own context.
        val outcome = withContext(Dispatchers.IO) { saveOutcome(context, dir) }
        Telemetry.events.record(
            AppEventKind.Action,
            name = "photos.save_all",
            outcome = AppEventOutcome.of(if (outcome.refused) "refused" else "ok"),
        )
        onRefused(outcome.refused)
        if (outcome.refused) {
            openAppSettings(context)
        } else if (outcome.saved.isNotEmpty()) {
            succeeded(view)
            onSaved()
        }
    }
}

/** Hands the chosen photos to the chat as one ask, then leaves selecting through [done]. */
private fun askChosen(
    queue: AttachmentQueue?,
    context: Context,
    scope: CoroutineScope,
    chosen: List<PhotoRoll.Item>,
    files: Map<String, File>,
    onOpenRelay: () -> Unit,
    done: () -> Unit,
) {
    val into = queue ?: return
    val reason = context.getString(R.string.photos_make_a_video)
    done()
    scope.launch { handOverPhotos(into, onOpenRelay, chosen, files, reason) }
}

/**
 * The header's menu: the switch that saves new photos to the gallery (while the roll offers it)
 * and Save all, enabled only while something is unsaved.
 */
@Composable
private fun SaveActions(
    autoSave: PhotoRoll.AutoSave,
    anyUnsaved: Boolean,
    onSavesNew: (Boolean) -> Unit,
    onSaveAll: () -> Unit,
) {
    val context = LocalContext.current
    if (autoSave.offersSwitch) {
        TrackedDropdownMenuItem(
            id = "photos.menu.save_new",
            kind = ControlKind.CONSENT,
            text = { Text(stringResource(R.string.photos_save_new)) },
            onClick = {
                val on = !autoSave.wanted
                GallerySaves.setSavesNew(context, on)
                onSavesNew(on)
            },
            leadingIcon = { Icon(Glyph.photos, null) },
            trailingIcon = { Checkbox(checked = autoSave.wanted, onCheckedChange = null) },
        )
    }
    TrackedDropdownMenuItem(
        id = "photos.menu.save_all",
        kind = ControlKind.CONSENT,
        text = { Text(stringResource(R.string.photos_save_all), color = if (anyUnsaved) Palette.ink else Palette.inkDim) },
        onClick = onSaveAll,
        leadingIcon = { Icon(Glyph.photos, null, tint = if (anyUnsaved) Palette.ink else Palette.inkDim) },
        enabled = anyUnsaved,
    )
}
