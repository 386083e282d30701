package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import glass.relay.bridge.day.PhotoRoll
import kotlin.math.roundToInt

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
    val pillHeight = remember { mutableIntStateOf(density.roundToPx(30.dp)) }
    val gapPx = density.toPx(4.dp)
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
