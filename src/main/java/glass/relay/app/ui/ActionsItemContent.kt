/*
 * Lists each open action in the queue as a row that opens its page, with a trailing slot that
 * shows a spinner or an approve pill. The shared answering state holds the id of the action whose
 * approval is in flight. It is set before the request is sent and cleared in the callback. Failed
 * results go into fault. While answering is set, every pill is disabled, so only one approval can
 * be pending at a time.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceWire
import glass.relay.bridge.steer.ControlKind

@Composable
internal fun LazyItemScope.ActionsItemContent(
    queue: glass.relay.bridge.finance.FinanceActions,
    actions: FinanceActions,
    onOpen: (FinancePage) -> Unit,
    answering: MutableState<String?>,
    fault: MutableState<FinanceResult?>,
) {
    Rows {
        for ((index, action) in queue.open.withIndex()) {
            Divided(index)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1f gives the line all the width the trailing spinner or pill leaves, so a
                // long title shrinks instead of pushing that control off the row.
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LineRow(
                        icon = actionGlyph(action),
                        title = action.title,
                        subtitle = actionSubtitle(action),
                        control = ControlKind.GO,
                        thread = action.id,
                        testTag = "finance.action.open",
                        onClick = remember(onOpen, action) {
                            {
                                // The remembered lambda is rebuilt only when onOpen or the action
                                // changes, so recomposition can reuse it.
                                onOpen(FinancePage.Action(action.id))
                            }
                        },
                    )
                }
                // Only the row being answered swaps its pill for a spinner. For example, with
                // answering set to "a7", row a7 spins while row a9 shows a disabled pill.
                if (answering.value == action.id) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = Palette.inkMid,
                        strokeWidth = 2.dp,
                    )
                } else if (action.offersApprove) {
                    // The pill fills its width: held to its own words, it leaves the rest of the row to the title.
                    Box(Modifier.width(IntrinsicSize.Max)) {
                        PillButton(
                            text = stringResource(R.string.finance_approve),
                            id = "finance.action.approve",
                            kind = ControlKind.PAY,
                            enabled = answering.value == null,
                            detail = action.id,
                            onClick = remember(action, actions) {
                                {
                                    // When actionsAnswer yields null, nothing is sent and
                                    // answering stays untouched, so the row does not go busy.
                                    val body = FinanceWire.actionsAnswer(
                                        action = action.id,
                                        approve = true,
                                    )
                                    if (body != null) {
                                        // Marks the row busy until the answer comes back; a failed result is kept as the fault.
                                        answering.value = action.id
                                        // The callback clears answering whatever the outcome. It
                                        // stores r as the fault only when r.ok is false, and
                                        // otherwise sets fault to null, so a success also wipes an
                                        // earlier fault.
                                        actions.runOnMain(body) { r ->
                                            answering.value = null
                                            fault.value = r.takeUnless { it.ok }
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
