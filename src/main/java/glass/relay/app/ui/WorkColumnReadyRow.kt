/*
 * Holds one ready row of a work layout and draws it through ReadyRow when composed as lazy-list
 * item content.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkSession

import kotlin.Unit

internal class WorkColumnReadyRow(
    private val row: WorkLayout.Ready,
    private val work: WorkSession.State,
    private val actions: WorkActions,
    private val onPeek: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // No time value is held or passed here, unlike the done row.
        ReadyRow(row, work = work, actions = actions, onPeek = onPeek)
    }
}
