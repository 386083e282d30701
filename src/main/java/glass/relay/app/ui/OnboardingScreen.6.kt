package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.bridge.onboarding.OnboardingStep

// Lays out the connect-glasses step inside the beat poster: the signed-in line (when there is a
// signed-in user), the step header, then the caller's content.
@Composable
fun GlassesPoster(
    waiting: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
    foot: @Composable ColumnScope.() -> Unit,
) {
    val step = OnboardingStep.ConnectGlasses
    // A missing title key gives an empty title, but a missing glyph or detail key passes null;
    // with no signed-in user the line is skipped.
    BeatPoster(
        { LocalSignedInAs.current?.let { SignedInAsLine(it) }; StepHeader(step.glyph?.let { glyphOf(it) }, step.titleKey?.let { stringResource(stepString(it)) }.orEmpty(), step.detailKey?.let { stringResource(stepString(it)) }, waiting); content() },
        foot,
    )
}
