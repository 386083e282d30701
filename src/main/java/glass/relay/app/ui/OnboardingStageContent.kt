package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import glass.relay.app.sound.Narrates
import glass.relay.bridge.onboarding.Narration
import glass.relay.bridge.onboarding.OnboardingHome
import glass.relay.bridge.onboarding.OnboardingStep

/** One stage's body inside [OnboardingScreen]'s animated content; see [OnboardingStageContent]. */
@Composable
internal fun AnimatedContentScope.StepContent(
    stage: @Composable (OnboardingStep) -> Unit,
    onContinue: (() -> Unit)?,
    offersLater: Boolean,
    onNotNow: () -> Unit,
    shown: OnboardingStep,
) = with(OnboardingStageContent(stage, onContinue, offersLater, onNotNow)) { invoke(shown) }

/**
 * One stage's body inside the flow's animated content. Provides the setup foot
 * to stages whose foot sits under their beat.
 */
private class OnboardingStageContent(
    private val stage: @Composable (OnboardingStep) -> Unit,
    private val onContinue: (() -> Unit)?,
    private val offersLater: Boolean,
    private val onNotNow: () -> Unit,
) {
    /** The stage body for [shown], with the animated content scope as its receiver. */
    @Composable
    fun AnimatedContentScope.invoke(shown: OnboardingStep) {
        // Every stage narrates its setup line except these.
        if (
            shown != OnboardingStep.Welcome &&
            shown != OnboardingStep.FindingOrder &&
            shown != OnboardingStep.MeetAgent &&
            shown != OnboardingStep.Done &&
            shown != OnboardingStep.AwaitingBox(OnboardingHome.Managed)
        ) {
            // AwaitingBox is compared by value, so other homes still narrate; only the Managed
            // home is silent.
            Narrates(Narration.setup(shown))
        }
        if (shown.footUnderBeat) {
            // The foot is handed over as a composable, not drawn here, so the stage itself decides
            // where under its beat it appears.
            CompositionLocalProvider(
                LocalSetupFoot provides {
                    SetupFoot(
                        onGo = onContinue,
                        enabled = offersLater,
                        onNotNow = onNotNow,
                    )
                },
            ) { stage(shown) }
        } else {
            // No LocalSetupFoot is provided on this path, so the stage sees whatever value an
            // outer scope provides.
            stage(shown)
        }
    }
}
