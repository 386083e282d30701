/*
 * Shows one grouped line for a finance transaction with a receipt icon, a title from titleOrWord,
 * and its date and amount formatted for the given locale.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTransaction
import java.util.Locale

@Composable
internal fun TransactionGroupItem(
    transaction: FinanceTransaction,
    locale: Locale,
) {
    TxGroup {
        TxLine(
            Icons.Outlined.ReceiptLong,
            titleOrWord(transaction),
            transaction.dateText(locale),
            transaction.amountText(locale),
        )
    }
}
