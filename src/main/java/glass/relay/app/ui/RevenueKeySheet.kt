package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceRevenueKeyDraft
import glass.relay.bridge.steer.ControlKind

/** A revenue key opened from its Connect row: the key typed, what is wrong with it as it is typed, and Connect, closing once the box has connected the source. */
@Composable
internal fun RevenueKeySheet(
    kind: FinanceRevenueKeyDraft.Kind,
    actions: FinanceActions,
    fault: MutableState<FinanceResult?>,
    onClose: () -> Unit,
) {
    val draft = remember(kind) { mutableStateOf(FinanceRevenueKeyDraft(kind)) }
    val sending = remember(kind) { mutableStateOf(false) }
    val problem = draft.value.problem
    FinanceSheet(onClose) {
        Text(stringResource(R.string.finance_connect_named, kind.title), color = Palette.ink, style = RelayType.rowTitle)
        PlainField(
            draft.value.key, { draft.value = draft.value.copy(key = it) },
            stringResource(if (kind == FinanceRevenueKeyDraft.Kind.Stripe) R.string.finance_key_stripe_prompt else R.string.finance_key_paypal_prompt),
            KeyboardType.Password,
        )
        Note(
            stringResource(
                when (problem) {
                    FinanceRevenueKeyDraft.Problem.UseRestricted -> R.string.finance_key_use_restricted
                    FinanceRevenueKeyDraft.Problem.NotRestricted -> R.string.finance_key_not_restricted
                    FinanceRevenueKeyDraft.Problem.PayPalShape -> R.string.finance_key_paypal_shape
                    null -> R.string.finance_key_read_only
                },
            ),
            fault = problem != null,
        )
        if (sending.value) Working(R.string.finance_connecting) else Pill(
            stringResource(R.string.finance_connect), true, draft.value.command != null, "finance.revenue.key_connect", ControlKind.ACCOUNT,
            detail = kind.wire,
        ) {
            draft.value.command?.let { command ->
                sending.value = true
                actions.runOnMain(command) { r ->
                    sending.value = false
                    fault.value = r.takeUnless { it.ok }
                    if (r.ok) onClose()
                }
            }
        }
    }
}
