/*
 * Lists revenue sources, each as a LineRow followed by a tag toggle and a Remove button, and hands
 * taps back to the caller through runCommand and the shared removing state. Every row reads the
 * busy state, so one pending steer affects the whole list. Nothing here writes to busy itself.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceRevenueSource
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceWire
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun RevenueSourceRows(
    sources: List<FinanceRevenueSource>,
    busy: MutableState<String?>,
    runCommand: (FinanceCommand, pendingId: String?) -> Unit,
    removing: MutableState<FinanceRevenueSource?>,
) {
    sources.forEachIndexed { i, source ->
        Divided(i)
        // Computed once per row, so the subtitle and the non-pending pill show the same word.
        val state = sourceWord(source)
        // The tag names the source's current side, while the toggle below shows the opposite one.
        val tag = stringResource(
            if (source.business) R.string.finance_business
            else R.string.finance_personal,
        )
        // Tag + a pill for THIS row's pending steer.
        val pending = busy.value == source.id
        // While busy holds this source's id, the pill becomes Working with the saving text. Any
        // other value, including another row's id, falls back to the source's own pill.
        LineRow(
            icon = Icons.Outlined.Storefront,
            title = source.title,
            subtitle = listOf(state, tag).joinToString(" · "),
            pill = if (pending) FinanceStatePill.Working to stringResource(R.string.finance_saving)
            else source.pill to state,
        )
        // Tag toggle (labelled with the state it switches to) and Remove, which
        // only stages this source in `removing`; both address THIS source's id.
        Row(
            Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f)) {
                // Enabled only while busy is null, so one pending steer locks every row. A
                // personal source sends business = true. If FinanceWire returns a null command,
                // nothing runs; otherwise pendingId is this source's id, which is the value the
                // pending check compares busy against.
                PillButton(
                    text = stringResource(
                        if (source.business) R.string.finance_personal
                        else R.string.finance_business,
                    ),
                    id = "finance.tag.choose",
                    kind = ControlKind.FIELD,
                    enabled = busy.value == null,
                    detail = source.id,
                    onClick = {
                        FinanceWire.revenueTag(
                            id = source.id,
                            business = !source.business,
                        )?.let { runCommand(it, source.id) }
                    },
                )
            }
            Box(Modifier.weight(1f)) {
                PillButton(
                    text = stringResource(R.string.finance_remove),
                    id = "finance.revenue.remove",
                    kind = ControlKind.DELETE,
                    enabled = busy.value == null,
                    detail = source.id,
                    onClick = { removing.value = source },
                )
            }
        }
    }
}
