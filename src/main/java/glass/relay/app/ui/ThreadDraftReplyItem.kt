/*
 * Builds a lazy-list item with a single action chip. Tapping it hands onCrm a function that calls
 * draftRequest with this thread's id and the channel string.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.steer.ControlKind

// Chip that asks the session to draft a reply for this Instagram thread.
internal class ThreadDraftReplyItem(
    private val onCrm: ((PeopleSession) -> Unit) -> Unit,
    private val id: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ActionChip(
            Icons.Outlined.Send,
            stringResource(R.string.people_action_draft_reply),
            "leads.thread.draft_reply",
            ControlKind.SEND,
            false,
        ) {
            // The request runs only when onCrm invokes this lambda with a session, because the
            // item holds no session of its own.
            onCrm { session -> session.draftRequest(id, "instagram") }
        }
    }
}
