package glass.relay.app.steer

import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.LocalAppearance
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.diagnostics.AppEvents
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.steer.SteerChip
import glass.relay.bridge.steer.SteerControls
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val APPEAR_MS = 200
private const val CHIP_HOLDS_MS = 4000L
private const val LEAVE_MS = 450

/**
 * The overlay for steer's signals: the highlight ring around the element being acted on,
 * and the actions-taken chip with its Stop control.
 *
 * A ring inside the app window is drawn in place; a ring in another window, and a chip
 * over a focused controlled window, are shown through their own [SteerPanel] hosts.
 * The ring is cleared when the user leaves its screen or after a fixed ceiling; the chip
 * is cleared a few seconds after it was set, unless a newer chip replaced it.
 */
@Composable
fun SteerOverlay() {
    val ink = Palette.ink
    val appearance = LocalAppearance.current
    // Publish the current ink for drawing outside Compose.
    SideEffect { SteerOverlayState.inkArgb = ink.toArgb() }
    val ringState by SteerOverlayState.ring.collectAsState()
    val chipState by SteerOverlayState.chip.collectAsState()
    val view = LocalView.current
    val activity = LocalContext.current as? ComponentActivity
    // Read once per composition, so a change to the animator setting while shown is not picked up.
    val motionOff = remember { !ValueAnimator.areAnimatorsEnabled() }
    // How far the chip travels when it enters.
    val traveled = with(LocalDensity.current) { 8.dp.roundToPx() }

    // The screen guard: the ring is cleared when the user leaves its screen (or after an
    // absolute ceiling). Keyed on the ring's own seq, so a fresh ring re-arms the guard;
    // the loop exits the moment the ring is cleared or replaced.
    LaunchedEffect(ringState?.seq) {
        val armed = ringState ?: return@LaunchedEffect
        val armedAt = SystemClock.uptimeMillis()
        // A short grace before the first check.
        delay(250)
        while (true) {
            // Reads the flow's live value, not the captured ringState, which stays frozen at the
            // value this effect launched with.
            val current = SteerOverlayState.ring.value ?: return@LaunchedEffect
            if (current.seq != armed.seq) return@LaunchedEffect
            // A ring with no top screen is not tied to one, so only the ceiling can clear it.
            val onOwnerScreen = armed.top == null ||
                AppEvents.shared.currentScreen == armed.top
            // Uptime clock with 250ms polling, so a ring is cleared between 15.0s and about 15.25s
            // after it was armed.
            val tooOld = SystemClock.uptimeMillis() - armedAt >= 15_000L
            if (!onOwnerScreen || tooOld) {
                SteerOverlayState.clearRing()
                return@LaunchedEffect
            }
            delay(250)
        }
    }

    // The chip's tail clear is keyed by the chip's own seq, so an older chip's clear
    // can't cut a newer chip short.
    LaunchedEffect(chipState?.seq) {
        val armed = chipState ?: return@LaunchedEffect
        delay(CHIP_HOLDS_MS)
        val current = SteerOverlayState.chip.value
        // Skipped when the chip was cleared or replaced during the hold, so a newer chip keeps its
        // full 4s.
        if (current != null && current.seq == armed.seq) SteerOverlayState.clearChip()
    }

    // A ring without a window, or whose window is ours, is drawn in the app window;
    // any other ring goes through its own panel.
    val ring = ringState
    val window = ring?.window
    // A ring with no window, or whose window shares our root view (compared by identity), counts
    // as in the app window; only those are drawn by the Box below.
    val inAppWindow = ring != null && (window == null || window.rootView === view.rootView)

    // The app window's position, subtracted from the ring's bounds before drawing.
    var windowOrigin by remember { mutableStateOf(Offset.Zero) }
    Box(modifier = Modifier
        .fillMaxSize()
        .onGloballyPositioned { windowOrigin = it.positionInWindow() }
    ) {
        if (ring != null && inAppWindow) {
            RingCanvas(ring = ring, originInWindow = windowOrigin, motionOff = motionOff)
        }
    }

    // Keyed on the activity: a new activity gets a new panel, and the effect below disposes the
    // old one.
    val ringPanel = remember(activity) { if (activity != null) SteerPanel(activity, touchable = false) else null }
    // Re-runs whenever the ring's seq or its placement changes, so each run shows or hides the
    // panel itself. onDispose stays empty because the next run does the hiding, and the panel is
    // released by the effect below.
    DisposableEffect(ring?.seq, inAppWindow) {
        if (ring != null && !inAppWindow && window != null && ringPanel != null) {
            ringPanel.show(window) {
                CompositionLocalProvider(LocalAppearance provides appearance) {
                    // No origin is subtracted here; the ring's bounds are used as given within the
                    // panel's window.
                    RingCanvas(ring = ring, originInWindow = Offset.Zero, motionOff = motionOff)
                }
            }
        } else {
            ringPanel?.hide()
        }
        onDispose { }
    }
    DisposableEffect(ringPanel) {
        onDispose { ringPanel?.hide() }
    }

    // The chip shows in the app window, unless a controlled window in front of ours has
    // focus: then it is shown over that window instead.
    val chip = chipState
    val chipAnchor = if (chip != null) {
        // hasWindowFocus is not Compose state, so the anchor is only re-read when this function
        // recomposes.
        focusedWindowOver(view)
    } else {
        null
    }
    // The last shown chip, so the exit animation keeps its text after the chip is cleared.
    val lastChip = remember { mutableStateOf<SteerChip?>(null) }
    // Updated only for a non-null chip, so after a clear it still holds the last chip for the exit
    // fade.
    LaunchedEffect(chip?.seq) { if (chip != null) lastChip.value = chip.chip }

    // Falls back to lastChip once chip is null; without it the fading chip would go blank at once.
    val chipContent: @Composable () -> Unit = {
        val shown = chip?.chip ?: lastChip.value
        if (shown != null) ChipView(shown)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Enter = fade + a short slide; reduced motion = fade only.
        AnimatedVisibility(
            visible = chip != null && chipAnchor == null,
            enter = if (motionOff) fadeIn(tween(APPEAR_MS)) else fadeIn(tween(APPEAR_MS, easing = LinearOutSlowInEasing)) +
                slideInVertically(tween(APPEAR_MS)) { traveled },
            exit = fadeOut(tween(APPEAR_MS)),
        ) { chipContent() }
    }

    val chipPanel = remember(activity) { if (activity != null) SteerPanel(activity, touchable = true) else null }
    DisposableEffect(chip?.seq, chipAnchor) {
        if (chip != null && chipAnchor != null && chipPanel != null) {
            chipPanel.show(chipAnchor) {
                CompositionLocalProvider(LocalAppearance provides appearance) {
                    chipContent()
                }
            }
        } else {
            chipPanel?.hide()
        }
        onDispose { }
    }
    DisposableEffect(chipPanel) {
        onDispose { chipPanel?.hide() }
    }
}

/**
 * The ring: an ink outline around the target's bounds (padded by 4dp, offset to window
 * coordinates). It fades in, sends out an expanding outer outline once, and a pressing
 * ring also shows a growing, fading circle after a short dwell. Reduced motion keeps
 * only the fade-in.
 */
@Composable
internal fun RingCanvas(
    ring: SteerOverlayState.Ring,
    originInWindow: Offset,
    motionOff: Boolean,
) {
    val ink = Palette.ink
    val density = LocalDensity.current
    // Keyed by seq: each ring animates from scratch.
    val appear = remember(ring.seq) { Animatable(0f) }
    val leaving = remember(ring.seq) { Animatable(0f) }
    // 0→1 while the press circle grows (driven only for a pressing ring).
    val click = remember(ring.seq) { Animatable(0f) }

    LaunchedEffect(ring.seq) {
        launch { appear.animateTo(1f, tween(APPEAR_MS)) }
        if (!motionOff) launch {
            leaving.animateTo(1f, tween(LEAVE_MS))
        }
        // Runs after both launches, so the press circle starts 400ms after the fade-in starts,
        // when the outer outline is nearly done.
        if (ring.pressing && !motionOff) {
            delay(400)
            click.animateTo(1f, tween(450, easing = FastOutSlowInEasing))
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val strokePx = with(density) { 2.dp.toPx() }
        val pad = with(density) { 4.dp.toPx() }
        // Example at density 2: pad is 8px, so bounds left 100 with origin x 0 give left 92, and
        // width grows by 16px.
        val left = ring.bounds.left - originInWindow.x - pad
        val top = ring.bounds.top - originInWindow.y - pad
        val width = ring.bounds.right - ring.bounds.left + 2 * pad
        val height = ring.bounds.bottom - ring.bounds.top + 2 * pad
        // Short targets get a pill; taller ones a fixed corner radius.
        val corner = if (ring.bounds.bottom - ring.bounds.top <= with(density) { 56.dp.toPx() })
            height / 2 else pad + with(density) { 12.dp.toPx() }
        drawRoundRect(
            color = ink.copy(alpha = appear.value),
            topLeft = Offset(left, top),
            size = Size(width, height),
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = strokePx),
        )
        // The outer outline that grows and fades while `leaving` runs.
        val leave = leaving.value
        // Drawn only while the animation is under way, never at rest at 0 or 1. With motion off,
        // leaving stays 0, so this is never drawn.
        if (leave in 0.001f..0.999f) {
            // Over the animation the outline grows by up to 10dp on each side while its alpha
            // falls from 0.6 to 0.
            val grow = with(density) { 10.dp.toPx() } * leaving.value
            drawRoundRect(
                color = ink.copy(alpha = (1f - leaving.value) * 0.6f),
                topLeft = Offset(left - grow, top - grow),
                size = Size(width + 2 * grow, height + 2 * grow),
                cornerRadius = CornerRadius(corner + grow),
                style = Stroke(width = with(density) { 1.dp.toPx() }),
            )
        }
        // The press circle, growing from the target's centre.
        val press = click.value
        // Radius goes from 8dp to 36dp while alpha falls from 0.35 to 0. It is drawn only for a
        // pressing ring with motion on.
        if (press in 0.001f..0.999f) {
            val minR = with(density) { 8.dp.toPx() }
            val maxR = with(density) { 36.dp.toPx() }
            drawCircle(
                color = ink.copy(alpha = (1f - click.value) * 0.35f),
                radius = minR + (maxR - minR) * click.value,
                center = Offset(left + width / 2, top + height / 2),
                style = Stroke(width = strokePx),
            )
        }
    }
}

/**
 * The first controlled window (via [SteerSeam.window]) that has window focus and is not
 * the activity's own. Null when the activity's window has focus or no such window exists.
 */
private fun focusedWindowOver(activityView: View): View? {
    // When our own window has focus, no other window can be in front with focus, so the chip stays
    // in the app window.
    if (activityView.rootView.hasWindowFocus()) return null
    return SteerControls.snapshot()
        .asSequence()
        .mapNotNull { SteerSeam.window(it) as? View }
        .firstOrNull { it.rootView !== activityView.rootView && it.hasWindowFocus() }
}

/**
 * The actions-taken chip at the top of the screen: a one-line receipt of the last steer
 * action and the Stop control.
 */
@Composable
private fun ChipView(chip: SteerChip) {
    val text = when (chip) {
        is SteerChip.Opened ->
            chip.title?.let { stringResource(R.string.steer_chip_opened, it) }
                ?: stringResource(R.string.steer_chip_opened_plain)
        SteerChip.Showing -> stringResource(R.string.steer_chip_showing)
        is SteerChip.Tapped ->
            chip.label?.let { stringResource(R.string.steer_chip_tapped, it) }
                ?: stringResource(R.string.steer_chip_tapped_plain)
        SteerChip.Looked -> stringResource(R.string.steer_chip_looked)
    }
    val stopLabel = stringResource(R.string.steer_stop)
    val textColor = Palette.ink

    Row(
        modifier = Modifier
            .statusBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .widthIn(max = 480.dp)
            .clip(CircleShape)
            .background(Palette.surface)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line, ellipsized.
        Text(
            text, modifier = Modifier.weight(1f, fill = false),
            color = textColor,
            style = RelayType.meta.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Stop: a 44dp circular target that calls the registered stop handler.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).tapClickable(
                id = "steer.stop",
                kind = ControlKind.CONSENT,
                onClick = { SteerOverlayState.onStop?.invoke() },
                contentDescription = stopLabel,
                role = Role.Button,
            ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = stopLabel,
                modifier = Modifier.size(18.dp),
                tint = Palette.ink,
            )
        }
    }
}
