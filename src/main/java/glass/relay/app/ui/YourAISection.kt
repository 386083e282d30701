/*
 * Draws the accounts already given to the AI as a headed group, one line for each coding account
 * in the directory state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import glass.relay.app.R
import glass.relay.bridge.accounts.ConnectorDirectory

/** The sign-ins already given to the AI, one line each. */
class YourAISection(val directory: State<ConnectorDirectory>) {
    @Composable
    fun LazyItemScope.Content() {
        AccountsHeading(stringResource(R.string.accounts_your_ai_accounts))
        Group {
            // Reading directory.value recomposes the group whenever the directory changes, and an
            // empty list leaves the heading over an empty group.
            directory.value.codingAccounts.forEach { row ->
                CodingAccountLine(row, true, FontWeight.Normal)
            }
        }
    }
}
