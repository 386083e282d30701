/*
 * Picks the body for one sign-in stage inside an animated transition, reading the shared state
 * holders at each composition, so a change to the sign-in state, clock or refusal count recomposes
 * the shown stage. Email and code stages get the current values; the done stage shows an empty
 * box.
 */
package glass.relay.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import glass.relay.bridge.account.SignInStage
import glass.relay.bridge.account.SignInState

private class SignInStageContent(
    private val model: SignInViewModel,
    private val send: () -> Unit,
    private val state: State<SignInState>,
    private val now: MutableLongState,
    private val refusedHere: MutableState<Int>
) {
    @Composable
    fun AnimatedContentScope.Content(stage: SignInStage) {
        when (stage) {
            // Only the email stage receives the send callback and refusal count.
            SignInStage.Email -> EmailStage(
                state.value,
                now.longValue,
                model,
                send,
                refusedHere.value
            )
            SignInStage.Code -> CodeStage(
                state.value,
                now.longValue,
                model
            )
            SignInStage.Done -> Box(modifier = Modifier)
        }
    }
}
