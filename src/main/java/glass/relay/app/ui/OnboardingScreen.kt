package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.sound.NarrationMute
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.onboarding.SetupBeat
import glass.relay.bridge.onboarding.SetupPlan
import glass.relay.bridge.steer.ControlKind

private const val BLOCKED_GLYPH = 28
private const val BLOCKED_GLYPH_ROOM = 36
private const val BREATH_ALPHA = 0.55f
private const val BREATH_MS = 1400
private const val BREATH_SCALE = 0.97f
private const val POSTER_ABOVE = 0.4f
private const val ROW_GLYPH = 20
const val SETUP_GLYPH_BOX = 67f
/**
 * Provided as LocalPageGutter across the whole onboarding screen.
 */
const val SETUP_GUTTER = 24f

/** Cross-fade length between steps. */
private const val STEP_MS = 200
private const val TITLE_LINES = 2
private const val TITLE_MINIMUM_SCALE = 0.7f

/** Horizontal page gutter, in dp. */
val LocalPageGutter: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 20f }

private val LocalSetupFoot = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/**
 * Shared chrome for onboarding steps: back button, progress bar, narration toggle and the shared foot.
 * [beats] is the flow's list; the counter reads the step's place in it.
 */
@Composable
fun OnboardingScreen(
    step: OnboardingStep,
    onNotNow: () -> Unit,
    beats: List<SetupBeat> = emptyList(),
    succeeded: Boolean = false,
    onBack: (() -> Unit)? = null,
    onContinue: (() -> Unit)? = null,
    offersLater: Boolean = step.offersLater,
    stage: @Composable (OnboardingStep) -> Unit,
) {
    // Everything inside, including the shared foot's side padding below, reads 24dp from this
    // instead of the 20dp default.
    CompositionLocalProvider(LocalPageGutter provides SETUP_GUTTER) {
        // Background is applied before the insets padding, so the ground colour fills the area
        // behind the system bars while the bar, content and foot stay inside the safe drawing
        // area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.ground)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // The top bar is left out only on Welcome with no count and no back action.
            val stepNumber = SetupPlan.ordinal(step, beats)
            val showCountBar = stepNumber != null || onBack != null || step != OnboardingStep.Welcome
            if (showCountBar) Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Without a back action the 44dp slot stays empty so the bar doesn't shift.
                Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    if (onBack != null) {
                        // Read once so the tap telemetry label and the accessibility description
                        // use the same text.
                        val backLabel = stringResource(R.string.setup_back)
                        Box(
                            modifier = Modifier.size(44.dp)
                                .tapClickable(
                                    tag = "onboarding.back",
                                    kind = ControlKind.GO,
                                    label = backLabel,
                                    role = Role.Button,
                                    onClick = onBack,
                                )
                                .semantics {
                                    // The icon below has no description, so a screen reader
                                    // announces the back label once, from this tappable box.
                                    contentDescription = backLabel
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = Palette.inkMid,
                            )
                        }
                    }
                }
                // Takes the width left between the two 44dp side boxes, so the progress bar's
                // length is the same whether or not a back action is given.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The bar counts the steps in [beats].
                    if (stepNumber != null) SetupBar(
                        fills = SetupPlan.fills(step, beats, succeeded),
                        description = stringResource(
                            R.string.onboarding_progress, stepNumber, beats.size,
                        ),
                    )
                }
                // Welcome gets an empty 44dp box in the mute toggle's place, keeping the bar's width.
                if (step != OnboardingStep.Welcome) NarrationMute() else Box(Modifier.size(44.dp))
            }
            // Weighted so the step content takes all height left over after the top bar and foot,
            // which keeps the foot at the bottom of the screen.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                AnimatedContent(
                    targetState = step,
                    transitionSpec = {
                        fadeIn(tween(STEP_MS)) togetherWith fadeOut(tween(STEP_MS))
                    },
                    // Keyed on the title, so steps with the same title don't re-animate.
                    contentKey = { it.titleKey },
                    label = "step",
                ) {
                    // The lambda's step is passed, not the outer step, so the outgoing content
                    // keeps drawing its own step while it fades out. The callbacks and offersLater
                    // are always the current ones, even for the fading step.
                    StepContent(stage, onContinue, offersLater, onNotNow, it)
                }
            }
            // Steps whose foot isn't drawn under the beat get the shared foot below the content.
            if (!step.footUnderBeat) Box(
                modifier = Modifier
                    .padding(
                        start = LocalPageGutter.current.dp,
                        end = LocalPageGutter.current.dp,
                        bottom = 16.dp,
                    ),
                contentAlignment = Alignment.TopStart,
            ) { SetupFoot(onContinue, offersLater, onNotNow) }
        }
    }
}
