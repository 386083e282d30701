/*
 * Shows the growth add menu only when the phase offers adding and onboarding is off; a chosen
 * option is written into the caller's adding state.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.bridge.goals.GrowthPhase
import glass.relay.bridge.goals.GrowthState

@Composable
fun GrowthAddMenuContent(
    phase: GrowthPhase,
    onboarding: Boolean,
    growth: GrowthState?,
    lookAgain: () -> Unit,
    adding: MutableState<GrowthAdding>,
) {
    if (phase.offersAdding && !onboarding) {
        val choose = remember { { p: GrowthAdding -> adding.value = p } }
        // The found-toys entry gets lookAgain only when growth has a bootstrap, including being
        // null when growth itself is null.
        GrowthAddMenu(
            choose = choose,
            foundToys = if (growth?.bootstrap != null) lookAgain else null,
        )
    }
}
