/*
 * Draws the running work at a list index as a row that opens it by id.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.jobs.RunningWork

private class WorkItemContent(
    private val items: List<Any?>,
    private val now: Long,
    private val onOpen: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if the item is not RunningWork.
        val work = items[i] as RunningWork
        WorkListRow(work, now) { onOpen(work.id) }
    }
}
