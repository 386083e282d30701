/*
 * Draws the rows of a transaction sheet: a category row, an optional account row, and a row that
 * sends a question about the transaction. All state lives in MutableStates owned by the caller.
 * Tapping the category sets categorising to true. The ask row sends a message through actions.send
 * and records the outcome in asked and refusal, which recomposes the row to show a sent pill and
 * removes its click handler.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.conversation.Composed
import glass.relay.bridge.finance.FinanceAccount
import glass.relay.bridge.finance.FinanceAsk
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceTransaction
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

private class TransactionSheetLambda(
    private val transaction: FinanceTransaction,
    private val account: FinanceAccount?,
    private val actions: FinanceActions,
    private val locale: Locale,
    private val feedback: HapticFeedback,
    private val categorising: MutableState<Boolean>,
    private val asked: MutableState<Boolean>,
    private val refusal: MutableState<Composed?>
) : @Composable (Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(p1: Int) {
            // A dash stands in when the transaction has no category title.
            TxLine(
                Icons.Outlined.Label,
                stringResource(R.string.finance_tx_category),
                null,
                transaction.categoryTitle ?: "—",
                null,
                "finance.transaction.category",
                ControlKind.GO,
                onClick = { categorising.value = true }
            )
            // With a null account both this divider and the account row are skipped, so exactly
            // one divider separates the category and ask rows.
            account?.let {
                Palette.line.let { line ->
                    HorizontalDivider(color = line)
                }
                TxLine(
                    Icons.Outlined.AccountBalance,
                    it.title(locale),
                    it.subtitle(locale)
                )
            }
            Palette.line.let { line ->
                HorizontalDivider(color = line)
            }
            TxLine(
                Icons.Outlined.AutoAwesome,
                stringResource(R.string.finance_tx_ask),
                if (asked.value) stringResource(R.string.finance_tx_answer_in_relay) else null,
                pill = if (asked.value) FinanceStatePill.On to stringResource(R.string.finance_tx_sent) else null,
                tag = "finance.transaction.ask",
                kind = ControlKind.SEND,
                // Once the question has been sent the line is no longer clickable.
                onClick = if (asked.value) null else {
                    {
                        // The send is synchronous; the message is built from the transaction, the
                        // account (possibly null) and the locale.
                        val result = actions.send(FinanceAsk.message(transaction, account, locale))
                        // Only Composed.Ready counts as sent; any other result leaves asked false,
                        // so the row stays clickable for another attempt.
                        asked.value = result is Composed.Ready
                        // A non-Ready result is kept in refusal for the caller to show, and a
                        // successful send clears any earlier refusal.
                        refusal.value = if (asked.value) null else result
                        if (asked.value) {
                            // Haptic feedback is given only after a successful send.
                            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    }
                }
            )
    }
}
