package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.steer.ControlKind

// The page gutter; defaults to 20.
val LocalPageGutter = staticCompositionLocalOf { 20f }

// The onboarding footer content; `null` when no footer is provided.
val LocalSetupFoot = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

// The primary action is an ink pill at the foot; without it, a quiet Not-now link.
// When that link is not enabled it paints nothing and hit-tests nothing, but keeps its slot.
@Composable
fun SetupFoot(onGo: (() -> Unit)?, enabled: Boolean, onNotNow: () -> Unit) {
    // When onGo is given, enabled is ignored and the pill is always tappable.
    if (onGo != null) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(CircleShape)
                .background(Palette.ink)
                .tapClickable("onboarding.continue", ControlKind.GO, role = Role.Button, onClick = onGo),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.setup_continue),
                style = RelayType.body.copy(fontWeight = FontWeight(600)),
                color = Palette.ground,
            )
        }
    } else {
        // Both branches share full width and a 44dp minimum height, so switching between pill and
        // link, or toggling enabled, doesn't shift the layout.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .alpha(if (enabled) 1f else 0f)
                .then(
                    if (enabled) {
                        Modifier.tapClickable("onboarding.later", ControlKind.GO, role = Role.Button, onClick = onNotNow)
                    } else {
                        // Alpha 0 only hides the text visually; clearing semantics also keeps
                        // screen readers from announcing or focusing the invisible link.
                        Modifier.clearAndSetSemantics { }
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The text is still composed when hidden, so the slot keeps the height the visible
            // link would have.
            Text(stringResource(R.string.onboarding_not_now), style = RelayType.body, color = Palette.inkMid)
        }
    }
}

// The steps whose foot sits under the Beat.
internal val OnboardingStep.footUnderBeat: Boolean
    get() = this == OnboardingStep.SignIn || this == OnboardingStep.Redeem
