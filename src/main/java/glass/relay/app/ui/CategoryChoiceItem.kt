package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceCategoryChoice
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceTransaction
import glass.relay.bridge.steer.ControlKind

/**
 * One category destination.  While a category is saving (read from
 * [saving]) no destination is clickable; the saving one is marked as working,
 * otherwise the transaction's current category is marked.
 *
 * @param pick called with the clicked destination.
 * @param saving the key of the category currently saving.
 */
class CategoryChoiceItem(
    private val choices: List<FinanceCategoryChoice>,
    private val transaction: FinanceTransaction,
    private val pick: (FinanceCategoryChoice) -> Unit,
    private val saving: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TxGroup {
            // Dividers go only between rows; an empty choice list leaves the group empty.
            choices.forEachIndexed { index, choice ->
                if (index > 0) HorizontalDivider(color = Palette.line)
                // Rows get no click handler while any key is saving; otherwise the handler is
                // remembered per pick and choice, so recomposition keeps the same lambda.
                TxLine(
                    icon = Icons.Outlined.Label,
                    title = choice.label,
                    pill = when {
                        // Saving is checked first, so the choice being saved shows as working even
                        // when it is also the current category.
                        saving.value == choice.key ->
                            FinanceStatePill.Working to stringResource(R.string.finance_saving)
                        choice.key == transaction.category ->
                            FinanceStatePill.On to stringResource(R.string.finance_tx_current)
                        else -> null
                    },
                    tag = "finance.transaction.category_choice",
                    kind = ControlKind.FIELD,
                    item = choice.key,
                    onClick = if (saving.value == null) remember(pick, choice) { { pick(choice) } } else null,
                )
            }
        }
    }
}
