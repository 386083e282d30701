/*
 * Holds one done row and the values it needs, and draws it through DoneRow when composed as
 * lazy-list item content.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkSession

import kotlin.Unit

internal class WorkColumnDoneRow(
    private val row: WorkLayout.Done,
    private val now: Long,
    private val work: WorkSession.State,
    private val actions: WorkActions,
    private val onPeek: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // now is a fixed Long, so DoneRow sees a later time only when a new instance is built.
        DoneRow(row, now, work = work, actions = actions, onPeek = onPeek)
    }
}
