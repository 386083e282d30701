/*
 * Lazy-list entry that keeps the fitness-connection settings and hands all of them to
 * ProgressConnectCardBody inside Card.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import glass.relay.app.telemetry.TrackedLauncher

/**
 * The connected field is passed on as a State object rather than its current value, so this entry
 * never reads it itself.
 */
class ProgressTabItem(
    val showHealth: Boolean,
    val permissions: TrackedLauncher<Set<String>>,
    val showStrava: Boolean,
    val actions: FitnessActions,
    val connected: State<Boolean>,
) {
    /**
     * Wraps ProgressConnectCardBody in a Card, passing every constructor value through unchanged.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card { ProgressConnectCardBody(showHealth, permissions, showStrava, actions, connected) }
    }
}
