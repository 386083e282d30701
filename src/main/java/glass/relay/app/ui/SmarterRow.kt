package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.meet.MeetSmarter
import glass.relay.bridge.steer.ControlKind

/**
 * Connected with a proof shows nothing, connected without one shows the
 * connected word. Otherwise nothing while the account is missing, unavailable
 * or waiting; a spinner while it starts or finishes; else a connect pill.
 */
@Composable
fun SmarterRow(
    connected: Boolean,
    proof: String?,
    account: CodingAccountRow?,
    row: MeetSmarter.Row,
    app: RelayApplication,
) {
    // Order matters: the connected checks come first, so a connected row never shows a spinner or
    // pill, even with no account.
    when {
        connected && proof != null -> Unit
        connected -> ConnectedWord()
        // After this branch the account is non-null, available and not waiting, so the later
        // branches read its phase directly.
        account == null || !account.available || account.isWaiting -> Unit
        account.phase ==
            CodingAccountRow.Phase.Starting ||
            account.phase == CodingAccountRow.Phase.Finishing
        -> QuietSpinner()
        else -> {
            // Only the Failed phase turns the label to try again; every other remaining phase
            // offers connect.
            val label =
                stringResource(
                    if (account.phase == CodingAccountRow.Phase.Failed) R.string.meet_try_again else R.string.meet_apps_connect,
                )
            // The pill's control id is the plan's vendor, not the account.
            MeetPill(
                label = label,
                false,
                modifier =
                    Modifier.semantics {
                        // The plan's name is read out for the pill.
                        contentDescription = row.plan.name
                    },
                fillWidth = false,
                heightDp = 36,
                id = "meet.smarter.connect",
                kind = ControlKind.ACCOUNT,
                item = row.plan.vendor,
                onClick = remember(app, account) { { app.yourAI.connectAccount(account) } },
            )
        }
    }
}
