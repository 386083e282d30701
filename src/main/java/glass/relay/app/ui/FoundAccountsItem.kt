/*
 * Builds the add-an-account block of a lazy list: a heading, a "looking" line while the directory
 * hasn't browsed yet, then one rounded surface group. The group holds a line for each found coding
 * account and ends with a line for the typed website. The catalog list is never drawn here; it is
 * used only to pick the group's shape.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.accounts.ConnectorCatalogRow
import glass.relay.bridge.accounts.ConnectorDirectory

/**
 * The add-an-account list: the found sign-ins, one line each, then a line
 * for the typed website.
 */
class FoundAccountsItem(
    val catalog: List<ConnectorCatalogRow>,
    val directory: State<ConnectorDirectory>,
    val found: List<CodingAccountRow>,
    val typedSite: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        AccountsHeading(stringResource(R.string.accounts_add_an_account))
        // A quiet "looking" line until the directory has browsed once.
        if (!directory.value.hasBrowsed) {
            // Reading directory.value subscribes the block to the State, so this line disappears
            // on recomposition once hasBrowsed turns true.
            Text(
                text = stringResource(R.string.accounts_looking),
                modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
                style = RelayType.body,
                color = Palette.inkMid,
            )
        }
        // The group's bottom corners depend on whether the catalog follows it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(groupShape(true, catalog.isEmpty()))
                .background(Palette.surface)
                .padding(vertical = 4.dp),
        ) {
            // Rows appear in list order, drawn like the already-given accounts in YourAISection.
            // An empty found list leaves only the website line, so the group always has at least
            // one line.
            found.forEach { row ->
                CodingAccountLine(row, true, FontWeight.Normal)
            }
            // Always the last line of the group, after every found row, whatever typedSite holds.
            AddWebsiteLine(typedSite)
        }
    }
}
