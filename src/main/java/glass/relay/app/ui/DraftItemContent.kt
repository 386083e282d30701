/*
 * Renders the draft at a lazy-list index as a DraftCard. It flags the card by whether the draft's
 * id is in the session state's editing, approving or unanswered collections, and passes onCrm
 * through unchanged.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.people.Draft
import glass.relay.bridge.people.PeopleSession

internal class DraftItemContent(
    private val items: List<Draft>,
    private val state: PeopleSession.State,
    private val onCrm: ((PeopleSession) -> Unit) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        DraftCard(
            draft = it,
            editing = state.editing.contains(it.id),
            onCrm = onCrm,
            approving = state.approving.contains(it.id),
            unanswered = state.unanswered.contains(it.id),
        )
    }
}
