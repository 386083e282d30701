/*
 * Wraps ExperimentItemsContent in a DaysGroup so the experiment cards can be emitted from inside a
 * lazy list item. It passes the list, loop state, run callback and both state holders through
 * unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.LoopCommand
import glass.relay.bridge.goals.LoopExperiment
import glass.relay.bridge.goals.LoopExperimentState
import glass.relay.bridge.goals.LoopResult
import glass.relay.bridge.goals.LoopState

internal class ExperimentItemsScope(
    private val shownExperiments: List<LoopExperiment>,
    private val loop: LoopState,
    private val onRun: (LoopCommand, (LoopResult.Failure?) -> Unit) -> Unit,
    private val deciding: MutableState<Map<String, LoopExperimentState>>,
    private val experimentFaults: MutableState<Map<String, LoopResult.Failure>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A new ExperimentItemsContent is built on each composition and holds no state of its own,
        // since decisions and faults live in the MutableState objects passed in.
        DaysGroup(
            content = {
                ExperimentItemsContent(
                    shownExperiments,
                    loop,
                    onRun,
                    deciding,
                    experimentFaults
                )()
            },
        )
    }
}
