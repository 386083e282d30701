/*
 * Wraps the home rows as a lazy-list item. The item scope goes unused. A fresh `GrowthHomeGroup`
 * is built from the same four values and drawn inside `GrowthGroup` on each composition.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.goals.GrowthState
import java.util.Locale

internal class GrowthHomeItemLambda(
    private val state: GrowthState,
    private val locale: Locale,
    private val reopen: () -> Unit,
    private val openPage: (GrowthPage) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GrowthGroup { GrowthHomeGroup(state, locale, reopen, openPage).invoke() }
    }
}
