/*
 * Draws three rows for the tax screen (details, deposits and export), with a divider between each
 * pair. The first two rows only change or forward state: one writes the caller-owned editing flag
 * and the other calls onOpen. The export row reads the exporting flag to decide its pill and calls
 * onExport directly.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceTax
import glass.relay.bridge.steer.ControlKind

internal class TaxesActionsRowsContent(
    private val tax: FinanceTax,
    private val onOpen: (FinancePage) -> Unit,
    private val onExport: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
                // Tapping only sets editing to true; the caller that owns that state decides what
                // happens next.
                LineRow(
                    icon = Icons.Outlined.Badge, title = stringResource(R.string.finance_your_details),
                    subtitle = profileSource(tax.profile),
                    testTag = "finance.tax.details", control = ControlKind.GO,
                    onClick = remember { { editing.value = true } },
                )
                HorizontalDivider(color = Palette.line)
                // The click lambda is rebuilt only when onOpen changes, and it always passes
                // FinancePage.Deposits.
                LineRow(
                    icon = Icons.Outlined.Work, title = stringResource(R.string.finance_tx_mark_self_employed),
                    testTag = "finance.tax.deposits", control = ControlKind.GO,
                    onClick = remember(onOpen) { { onOpen(FinancePage.Deposits) } },
                )
                HorizontalDivider(color = Palette.line)
                // While exporting is true, the pill pairs Working with the preparing text; when it
                // is false, the row has no pill.
                LineRow(
                    icon = Icons.Outlined.Share, title = stringResource(R.string.finance_export),
                    pill = if (exporting.value) FinanceStatePill.Working to stringResource(R.string.finance_preparing) else null,
                    testTag = "finance.tax.export", control = ControlKind.LEAVE,
                    onClick = onExport,
                )
    }
}
