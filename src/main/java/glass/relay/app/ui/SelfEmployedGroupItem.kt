/*
 * Shows one grouped line for marking as self-employed, with a status pill taken from two
 * caller-owned flags and a click action that calls markSelfEmployed.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun SelfEmployedGroupItem(
    markSelfEmployed: () -> Unit,
    markingDelegate: MutableState<Boolean>,
    markedDelegate: MutableState<Boolean>,
) {
    TxGroup {
        TxLine(
            icon = Icons.Outlined.Work,
            title = stringResource(R.string.finance_tx_self_employed),
            pill = when {
                // The marking flag is checked first, so if both flags are true the Working pill
                // with the saving text wins; with neither set the pill is null.
                markingDelegate.value -> FinanceStatePill.Working to stringResource(R.string.finance_saving)
                markedDelegate.value -> FinanceStatePill.On to stringResource(R.string.finance_tx_marked)
                else -> null
            },
            tag = "finance.transaction.self_employed",
            kind = ControlKind.FIELD,
            // Not clickable while saving or once already marked
            onClick = markSelfEmployed.takeIf { !markingDelegate.value && !markedDelegate.value },
        )
    }
}
