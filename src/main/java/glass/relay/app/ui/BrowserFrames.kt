package glass.relay.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import glass.relay.app.RelayApplication
import glass.relay.app.R
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.door.FrameFollow
import glass.relay.bridge.steer.ControlKind

/** The latest browser frame of [job], or null when there is no job. */
@Composable
fun rememberBrowserFrame(
    job: String?,
    everyMs: Long,
    /** What is shown before the first frame arrives. */
    initialFrame: BrowserFrame? = null,
    keepsAsking: Boolean = false,
): BrowserFrame? = rememberFollowedFrame(
    job?.let { FrameFollow.Whose.Job(it) }, everyMs,
    initialFrame, keepsAsking,
)

/** The latest frame of [whose], followed while the screen is at least started. */
@Composable
fun rememberFollowedFrame(
    whose: FrameFollow.Whose?,
    everyMs: Long,
    /** What is shown before the first frame arrives. */
    initialFrame: BrowserFrame? = null,
    keepsAsking: Boolean = false,
): BrowserFrame? {
    // Null when the application is not a RelayApplication; the effect then just clears the frame.
    val app = LocalContext.current.applicationContext as? RelayApplication
    // A new whose starts again from initialFrame rather than keeping the previous target's frame.
    val frame = remember(whose) { mutableStateOf(initialFrame) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(whose, app) {
        // With nothing to follow the frame is cleared, so a caller gets null even if initialFrame
        // was given.
        if (whose == null || app == null) { frame.value = null; return@LaunchedEffect }
        // The follower starts from the frame already shown, so a new follower does not blank the
        // picture.
        val follower = FrameFollower(app, FrameFollow(whose, keepsAsking), frame.value)
        // Collection stops when the screen drops below STARTED and starts again on return, reusing
        // the same follower.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            followedFrameLoop(everyMs, follower, frame)
        }
    }
    return frame.value
}

/** The live stage frame of [whose], with whether it is connecting and whether it can't be shown. */
@Composable
fun rememberStageFrame(whose: FrameFollow.Whose?): StageFrame {
    val app = LocalContext.current.applicationContext as? RelayApplication
    // Only a Stage has a computer; every other whose shares the null key and keeps the frame.
    val computer = (whose as? FrameFollow.Whose.Stage)?.computer
    // A different computer starts from an empty frame.
    val frame = remember(computer) { mutableStateOf<BrowserFrame?>(null) }
    // Connecting and cantShow are not keyed on the computer; they are reset only when whose
    // becomes null, otherwise only by the callbacks.
    val connecting = remember { mutableStateOf(false) }
    val cantShow = remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(whose, app) {
        if (whose == null || app == null) {
            frame.value = null; connecting.value = false; cantShow.value = false
            return@LaunchedEffect
        }
        // Stage following always passes true for keepsAsking.
        val follower = FrameFollower(app, FrameFollow(whose, true), frame.value)
        Diag.i("RelayStage", "watching $whose")
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            stageFrameLoop(follower, frame, connecting, cantShow)
        }
    }
    return StageFrame(frame.value, connecting.value, cantShow.value)
}

/** Shows [frame], crossfading from one frame to the next. */
@Composable
fun FadingFrame(
    frame: BrowserFrame,
    modifier: Modifier = Modifier,
) {
    // A new frame value restarts the 240 ms crossfade from the one on screen.
    Crossfade(
        targetState = frame,
        modifier = modifier,
        animationSpec = tween(240),
        label = "frame",
    ) { f ->
        androidx.compose.foundation.Image(
            bitmap = f.image,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** The frame as a rounded 1.6:1 card, hidden from accessibility services. */
@Composable
fun LiveFrame(frame: BrowserFrame) {
    // Clearing semantics keeps the frame out of the accessibility tree.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(16.dp))
            .clearAndSetSemantics { },
    ) { FadingFrame(frame, Modifier.fillMaxSize()) }
}

/** A job's browser frame as a card with its label underneath. */
@Composable
fun JobFrameCard(
    frame: BrowserFrame,
    label: String?,
    /** Fill the available height and center the content instead of the 1.6:1 card. */
    fillHeight: Boolean = false,
    /** Makes the card tappable when given. */
    onClick: (() -> Unit)? = null,
) {
    val shownLabel = label ?: stringResource(R.string.frame_live_on_web)
    val browser = stringResource(R.string.frame_its_browser_now)
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (fillHeight) Alignment.CenterHorizontally else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The card speaks for itself and its label in one description.
        Box(
            Modifier.then(if (fillHeight) Modifier.weight(1f, false) else Modifier)
                .fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Palette.surface)
                .then(
                    if (onClick != null) Modifier.tapClickable(
                        "session.frame.job_frame_card", ControlKind.GO,
                        role = Role.Button, onClick = onClick,
                    ) else Modifier,
                )
                .padding(8.dp)
                .semantics {
                    // The inner frame and the label are cleared below, so this is the only
                    // description read out.
                    contentDescription = "$browser, $shownLabel"
                },
        ) {
            // When filling height, the frame takes full width at 1.6:1 but never more than the
            // height its Box leaves, and that Box's non-filling weight keeps room for the label.
            val fit = if (fillHeight) Modifier.fillMaxWidth().pageFitted()
            else Modifier.fillMaxWidth().aspectRatio(1.6f)
            Box(fit.clip(RoundedCornerShape(16.dp))) { FadingFrame(frame, Modifier.fillMaxSize()) }
        }
        if (fillHeight) {
            Text(
                shownLabel,
                Modifier.then(if (fillHeight) Modifier.fillMaxWidth() else Modifier)
                    .clearAndSetSemantics { },
                color = Palette.inkMid,
                textAlign = if (fillHeight) TextAlign.Center else TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = RelayType.body,
            )
        } else {
            // The label is already part of the card's description.
            Box(Modifier.clearAndSetSemantics { }) {
                CutInMiddle(shownLabel, RelayType.meta, Palette.inkMid)
            }
        }
    }
}

/** A job's browser frame in a full-screen dark dialog, kept live while it is open. */
@Composable
fun JobFrameFullScreen(
    job: String?,
    first: BrowserFrame,
    caption: String,
    everyMs: Long = 3000L,
    keepsAsking: Boolean = false,
    onClose: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The full-screen view is always dark, whatever the app's appearance.
        CompositionLocalProvider(LocalAppearance provides Appearance.DARK) {
            // When job is null the frame comes back null, so the first frame stays on screen.
            val shown = rememberBrowserFrame(job, everyMs, first, keepsAsking) ?: first
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                // Tapping the card closes the dialog.
                JobFrameCard(shown, caption, fillHeight = true, onClick = onClose)
            }
        }
    }
}

/** Takes the full width and a 1.6:1 height; when the height is capped, the frame narrows to stay 1.6:1. */
private fun Modifier.pageFitted(): Modifier = layout { measurable, constraints ->
    val w = constraints.maxWidth
    // With the width at 1000 px this asks 625 px, but with only 500 px of height the frame gets
    // 500 px and a centred width of 800 px, so it keeps 1.6:1.
    val full = (w / 1.6f).toInt()
    val h = minOf(full, constraints.maxHeight)
    val fw = if (h < full) minOf(w, (h * 1.6f).toInt()) else w
    // Fixed constraints make the child exactly fw by h, whatever it would measure itself.
    val p = measurable.measure(Constraints.fixed(fw, h))
    layout(w, h) { p.place((w - fw) / 2, 0) }
}
