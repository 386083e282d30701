package glass.relay.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.design.FaceMark
import glass.relay.bridge.steer.ControlKind

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Height of the mark once it has settled into the wordmark row.
private const val MARK_HEIGHT = 48.0

/**
 * Point size of the line under the wordmark.
 */
private const val LINE_SIZE = 20

// How far an arriving element rises into place.
private const val RISE = 8f

internal val EASE_IN_OUT = CubicBezierEasing(0.42f, 0.00f, 0.58f, 1.00f)
internal val EASE_OUT = CubicBezierEasing(0.00f, 0.00f, 0.58f, 1.00f)

/** Height of the mark while it stands alone in the middle of the stage. */
private const val ALONE_HEIGHT = 125.0

/**
 * Each arrival takes 200 ms but they start 90 ms apart, so consecutive arrivals overlap.
 */
private const val APPEAR_MS = 200

private const val BEAT_MS = 300

private const val ARRIVALS = 3
private const val ARRIVAL_GAP_MS = 90L

/**
 * The setup entrance: the mark draws itself in the middle of the stage, moves into the wordmark
 * row, and then the wordmark, the line and the start button arrive one after another. A tap
 * anywhere on the stage skips straight to the finished state.
 */
@Composable
fun SetupDoor(
    onStart: () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    // Under reduced motion everything starts in its finished state.
    val reduce = reduceMotion()
    // Under reduced motion the face starts complete and no animation is ever launched on it.
    val frame = remember { Animatable(if (reduce) 1f else 0f) }
    val bridge = remember { Animatable(if (reduce) 1f else 0f) }
    val smile = remember { Animatable(if (reduce) 1f else 0f) }

    // Rect.Zero means "not measured yet".
    val settled = remember { mutableStateOf(reduce) }
    // Counts arrivals from 0 to ARRIVALS: the wordmark shows at 1, the line at 2, the start button
    // and content at 3.
    val landed = remember { mutableIntStateOf(if (reduce) ARRIVALS else 0) }
    val rowSlot = remember { mutableStateOf(Rect.Zero) }
    val rootOriginInWindow = remember { mutableStateOf(Rect.Zero) }
    val scope = rememberCoroutineScope()
    // A one-slot holder, so the effect can hand its job to the tap handler without a state write
    // or recomposition.
    val pending = remember { arrayOfNulls<Job>(1) }

    // The opening sequence runs in one job so a tap can cancel it.
    LaunchedEffect(Unit) {
        // The animations below are children of this job, so cancelling it also stops any that are
        // still running.
        if (!reduce) pending[0] = launch {
            // Timeline: frame runs 350–1250 ms, bridge 1030–1230, smile 1200–1600; the mark
            // settles at 1750 and arrivals land at 1840, 1930 and 2020 ms.
            delay(350)
            launch { frame.animateTo(1f, tween(900, easing = EASE_IN_OUT)) }
            delay(680)
            launch { bridge.animateTo(1f, tween(200, easing = EASE_OUT)) }
            delay(170)
            launch { smile.animateTo(1f, tween(400, easing = EASE_OUT)) }
            delay(550)
            settled.value = true
            repeat(ARRIVALS) {
                delay(ARRIVAL_GAP_MS)
                landed.intValue = it + 1
            }
        }
    }

    // Progress of the mark from the middle of the stage into the wordmark row.
    val showChrome = settled.value
    // A zero duration under reduced motion makes this jump straight to its target.
    val chrome by animateFloatAsState(
        targetValue = if (showChrome) 1f else 0f,
        animationSpec = tween(if (reduce) 0 else BEAT_MS, easing = FastOutSlowInEasing),
        label = "door-mark",
    )

    // Keeps the face's aspect ratio at the row height.
    val markWidth = FaceMark.WIDTH * MARK_HEIGHT / FaceMark.HEIGHT

    val pressFlight = Modifier
        .fillMaxSize()
        .padding(top = 44.dp)
        .onGloballyPositioned { rootOriginInWindow.value = it.boundsInRoot() }

    // Until everything has arrived, a tap anywhere finishes the sequence at once.
    val arrivalPress: Modifier
    // Once everything has arrived, the stage stops taking taps.
    if (landed.intValue < ARRIVALS) {
        arrivalPress = Modifier.tapClickable(
            id = "onboarding.door.tap",
            kind = ControlKind.GO,
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { finish(pending, scope, settled, landed, frame, bridge, smile) },
        )
    } else {
        arrivalPress = Modifier
    }

    Box(modifier = pressFlight.then(arrivalPress)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = LocalPageGutter.current.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Together with the spacer below the text, splits the spare height equally so the
            // group sits centred, with at least 24 dp above and below.
            Spacer(Modifier.heightIn(min = 24.dp).weight(1f))

            Row(
                modifier = Modifier.semantics(mergeDescendants = true) {
                    contentDescription = "Relay"
                    heading()
                },
                horizontalArrangement = Arrangement.spacedBy(26.4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Holds the mark's place in the row; the mark itself is drawn over the stage.
                Spacer(
                    modifier = Modifier
                        .size(markWidth.dp, MARK_HEIGHT.dp)
                        .onGloballyPositioned { rowSlot.value = it.boundsInRoot() },
                )
                Image(
                    painter = painterResource(R.drawable.relay_wordmark),
                    contentDescription = null,
                    modifier = Modifier
                        .size((41.28f * 461.3 / 100.0).toFloat().dp, 41.28.dp)
                        .arrives(landed.intValue >= 1),
                    colorFilter = ColorFilter.tint(Palette.ink),
                )
            }

            Text(
                text = stringResource(R.string.door_line),
                modifier = Modifier.padding(top = 24.dp).arrives(landed.intValue >= 2),
                color = Palette.inkMid,
                textAlign = TextAlign.Center,
                style = RelayType.body.copy(fontSize = LINE_SIZE.sp),
            )

            Spacer(Modifier.heightIn(min = 24.dp).weight(1f))

            Box(modifier = Modifier.arrives(landed.intValue >= ARRIVALS)) {
                PillButton(
                    stringResource(R.string.onboarding_start),
                    true,
                    true,
                    onStart,
                    "onboarding.door.start",
                    ControlKind.CONSENT,
                )
            }

            if (content != null) {
                // Alpha rather than leaving it out, so the layout does not shift when the content
                // appears.
                Box(modifier = Modifier.alpha(if (landed.intValue >= ARRIVALS) 1f else 0f)) {
                    content()
                }
            }
        }

        // The mark, drawn over the stage once both the stage and its row slot are measured. It
        // moves from the stage centre into the slot and shrinks to the row's height as it goes.
        if (rootOriginInWindow.value != Rect.Zero && rowSlot.value != Rect.Zero) {
            val density = LocalDensity.current
            // Straight-line blend: 125 dp at chrome 0, 48 dp at 1, 86.5 dp at 0.5.
            val markHeight = chrome * (MARK_HEIGHT - ALONE_HEIGHT) + ALONE_HEIGHT
            val markSize = FaceMark.WIDTH * markHeight / FaceMark.HEIGHT
            val stageCentre = Offset(rootOriginInWindow.value.width / 2, rootOriginInWindow.value.height / 2)
            // Slot centre minus the stage's top-left gives it in stage coordinates; chrome moves
            // the mark from the stage centre to there.
            val markCentre = stageCentre +
                (rowSlot.value.center - rootOriginInWindow.value.topLeft - stageCentre) * chrome
            Modifier
                .offset {
                    // Subtracting half the size turns markCentre into a top-left position.
                    IntOffset(
                        (markCentre.x - density.run { markSize.dp.toPx() } / 2).roundToInt(),
                        (markCentre.y - density.run { markHeight.dp.toPx() } / 2).roundToInt(),
                    )
                }
                .requiredSize(markSize.dp, markHeight.dp)
                // The row already carries the label.
                .clearAndSetSemantics {}
                .let { FaceMark(it, outlineProgress = frame.value, fillAlpha = bridge.value, smileProgress = smile.value) }
        }
    }
}

/**
 * Skips the opening: stops the running sequence, shows everything, and finishes the face.
 */
private fun finish(
    pending: Array<Job?>,
    scope: CoroutineScope,
    settled: MutableState<Boolean>,
    landed: MutableIntState,
    frame: Animatable<Float, AnimationVector1D>,
    bridge: Animatable<Float, AnimationVector1D>,
    smile: Animatable<Float, AnimationVector1D>,
) {
    // Cancelled before the state changes so the opening sequence cannot write after it.
    pending[0]?.cancel()
    settled.value = true
    landed.intValue = ARRIVALS
    // Launched in the composition scope, not in the cancelled job, and continues from wherever
    // each part had stopped; a part already at 1 does not move.
    scope.launch { frame.animateTo(1f, tween(BEAT_MS, easing = FastOutSlowInEasing)) }
    scope.launch { bridge.animateTo(1f, tween(BEAT_MS, easing = FastOutSlowInEasing)) }
    scope.launch { smile.animateTo(1f, tween(BEAT_MS, easing = FastOutSlowInEasing)) }
}

/**
 * Fades the element in and lifts it into place once [visible] turns true.
 */
@Composable
private fun Modifier.arrives(visible: Boolean): Modifier {
    val progress by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(APPEAR_MS, easing = EASE_OUT),
        label = "door-arrival",
    )
    val density = LocalDensity.current
    return alpha(progress).offset {
        with(density) {
            // Starts 8 dp below its place; at progress 0.5 it is 4 dp below.
            IntOffset(0, ((1f - progress) * RISE).dp.roundToPx())
        }
    }
}
