/*
 * Renders the connected-sources block of a lazy list as a heading followed by one group holding
 * groups, then apps, then saved sites. Each row's click passes a single string to its own
 * callback: a group's id, an app's toolkit, or a site id's kind.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.accounts.ConnectorDirectory

/** Connected sources: groups, apps and saved sites. */
internal class ConnectedSection(
    private val onGroup: (String) -> Unit,
    private val onApp: (String) -> Unit,
    private val onSite: (String) -> Unit,
    private val directory: State<ConnectorDirectory>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AccountsHeading(stringResource(R.string.accounts_connected_section))
        Group {
            // Reading directory.value during composition subscribes this item, so a new directory
            // recomposes all three row lists.
            for (group in directory.value.groups) {
                ConnectedLine(group, { onGroup(group.id) })
            }
            for (app in directory.value.apps) {
                ConnectedAppRow(app, { onApp(app.toolkit) })
            }
            for (site in directory.value.sites) {
                SavedSiteRow(site, { onSite(site.id.kind) })
            }
        }
    }
}
