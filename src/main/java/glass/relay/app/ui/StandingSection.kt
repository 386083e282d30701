/*
 * Renders the standing-allowances block as a heading followed by one group with a line per
 * allowance, in list order.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.accounts.StandingAllow

/** Standing allowances: what may be sent without asking. */
internal class StandingSection(
    private val standing: State<List<StandingAllow>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AccountsHeading(stringResource(R.string.accounts_sends_without_asking))
        Group {
            // Reading standing.value here recomposes when the list changes; an empty list leaves
            // the heading above an empty group.
            for (allow in standing.value) {
                StandingLine(allow)
            }
        }
    }
}
