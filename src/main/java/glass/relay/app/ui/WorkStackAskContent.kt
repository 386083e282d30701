/*
 * Adapts a stack ask item into a composable lambda that draws WorkAsk with the item's job, the
 * conversation, the board's job ids and the current time.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkSession

internal class WorkStackAskContent(
    private val item: WorkLayout.Item,
    private val conversation: ConversationState,
    private val work: WorkSession.State,
    private val now: Long,
    private val actions: WorkActions,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        WorkAsk(
            (item as WorkLayout.Item.Ask).item,
            item.job,
            conversation,
            work.board.jobs.keys,
            now,
            actions,
            null
        )
    }
}
