package glass.relay.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import glass.relay.app.RelayApplication
import glass.relay.bridge.day.DayClock
import glass.relay.bridge.day.PhotoRoll
import java.io.File
import kotlinx.coroutines.delay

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
            derivedStateOf { state.layoutInfo.rollScroll(across, size, inset) }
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
                            rollGridScaleGesture(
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
            rollGridContent(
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
