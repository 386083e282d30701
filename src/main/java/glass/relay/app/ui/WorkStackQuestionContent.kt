/*
 * Draws a stack question item as WorkAskCard for its job; a null question shows as empty text, and
 * a non-Question item fails the cast.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.work.WorkLayout

internal class WorkStackQuestionContent(
    private val item: WorkLayout.Item,
    private val now: Long,
    private val actions: WorkActions,
    private val onPeek: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val question = (item as WorkLayout.Item.Question).job.question
        WorkAskCard(question ?: "", null, item.job, null, item.job.id, now, actions, onPeek)
    }
}
