/*
 * Renders a grocery-list entry as a column holding a send action, a planning note shown only while
 * busy, and a note built from the latest result. The list, busy and result states are shared
 * MutableState holders, so whenever the owner changes them, this column recomposes.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessGroceryList
import glass.relay.bridge.fitness.FitnessResult
import glass.relay.bridge.steer.ControlKind

internal class GroceriesScreenItem(
    private val make: () -> Unit,
    private val listState: MutableState<FitnessGroceryList?>,
    private val busyState: MutableState<Boolean>,
    private val resultState: MutableState<FitnessResult?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    8.dp
                )
            ) {
                // The label reads "make" while there is no list yet (null) and "new" once a list
                // exists.
                Action(
                    label = stringResource(
                        if (listState.value == null) R.string.fitness_make_list else R.string.fitness_new_list
                    ),
                    id = "fitness.groceries_make", kind = ControlKind.SEND,
                    // Taps are ignored while a list is being planned.
                    onClick = remember(make) { { if (!busyState.value) make() } },
                )
                if (busyState.value) {
                    Note(
                        stringResource(R.string.fitness_planning),
                    )
                }
                // This note is always composed, even when resultState is still null.
                Note(
                    sentence(resultState.value)
                )
            }
        }
}
