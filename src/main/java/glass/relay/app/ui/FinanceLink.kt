package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.steer.ControlKind

/** Remembers the bank linker for this composition, wiring it to the Plaid Link door and the current strings. */
@Composable
fun rememberFinanceLinker(run: (FinanceCommand, (FinanceResult) -> Unit) -> Unit): FinanceLinker {
    // Strings are resolved here because stringResource needs a composition. They are rebuilt on
    // every recomposition, so a locale or configuration change reaches the linker through the
    // SideEffect below.
    val words = FinanceLinkerWords(
        yourBank = stringResource(R.string.finance_link_your_bank),
        didntConnect = stringResource(R.string.finance_link_didnt_connect),
        alreadyConnectedFormat = stringResource(R.string.finance_link_already_connected),
        couldNotOpen = stringResource(R.string.meet_finance_bank_could_not_open),
        failed = stringResource(R.string.finance_didnt_work),
        noAnswer = stringResource(R.string.finance_no_answer),
        offline = stringResource(R.string.finance_empty_not_connected),
    )
    // Created once per composition; later changes to `run` are not picked up.
    val linker = remember { FinanceLinker(run = run, words = words) }
    // Plaid Link results go back to the linker.
    linker.door = rememberPlaidLinkDoor(linker::onResult)
    // Hand the linker the current strings after each successful composition.
    SideEffect { linker.words = words }
    return linker
}

/**
 * The connect button (or a working cue while busy), the last fault line if any, and an add-accounts
 * card while an offer is pending.
 */
@Composable
fun FinanceConnectControl(linker: FinanceLinker) {
    val state by linker.state.collectAsState()
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While busy, the connect button is replaced by the working cue, so connect cannot be
        // tapped again mid-run.
        when {
            state.busy -> FinanceLinkWorking()
            else -> PillButton(
                text = stringResource(R.string.finance_link_connect),
                primary = true,
                enabled = true,
                onClick = { linker.connect() },
                // Stable control name for finance.connect.
                id = "finance.connect",
                kind = ControlKind.ACCOUNT,
                vector = Icons.Outlined.AccountBalance,
            )
        }
        // The last fault, if any, under the button.
        state.fault?.let {
            Text(
                text = it,
                style = RelayType.meta,
                color = Palette.live,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The offer card is shown whether or not the linker is busy; its own button handles the
        // busy case.
        state.offer?.let { offer ->
            FinanceAddAccountsCard(linker, offer)
        }
    }
}

/**
 * Shows the offer's line and a button that adds accounts for offer.item.
 */
@Composable
fun FinanceAddAccountsCard(linker: FinanceLinker, offer: FinanceAddAccountsOffer) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = offer.line,
            style = RelayType.body,
            color = Palette.ink,
        )
        // Reads the linker state itself, so the button is disabled while busy even when this card
        // is used outside FinanceConnectControl. A tap during a run cannot reach addAccounts.
        PillButton(
            text = stringResource(R.string.finance_link_add_accounts),
            primary = false,
            enabled = !linker.state.collectAsState().value.busy,
            onClick = { linker.addAccounts(offer.item) },
            id = "finance.add_accounts",
            kind = ControlKind.ACCOUNT,
        )
    }
}

/** The in-flight working cue: a quiet spinner and one line. */
@Composable
private fun FinanceLinkWorking() {
    // The minimum height stops the cue from shrinking to the spinner and text height when it takes
    // the button's place.
    Row(
        modifier = Modifier.heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Palette.inkMid,
            strokeWidth = 2.dp,
        )
        Text(
            text = stringResource(R.string.finance_link_connecting),
            style = RelayType.body,
            color = Palette.inkMid,
        )
    }
}
