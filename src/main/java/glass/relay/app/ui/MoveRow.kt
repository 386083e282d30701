/*
 * Renders one finance move as a stack of rows: a headline, optional thesis and wrong-if rows, one
 * tappable row per source, and a closing area picked from the move's state. While the move still
 * takes an answer, the closing area shows approve and refuse pills, or a working indicator while
 * this move's answer is being sent. Otherwise it shows the order details or the user's recorded
 * answer. The caller shares two mutable states: answering holds the id of the move being sent, and
 * following is set when approval must pass through a follow-up step before answer is called.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFormat
import glass.relay.bridge.finance.FinanceMoney
import glass.relay.bridge.finance.FinanceMove
import glass.relay.bridge.finance.FinanceMoveState
import glass.relay.bridge.finance.FinanceMoves
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

/** One move — the idea, the reasoning, the sources, and the answer to it. */
@Composable
internal fun MoveRow(
    move: FinanceMove,
    locale: Locale,
    now: Long,
    context: Context,
    answering: MutableState<String?>,
    moves: FinanceMoves,
    answer: (FinanceMove, Boolean) -> Unit,
    following: MutableState<Boolean>,
) {
    // Only sells get the downward icon; buys and every other action use the upward one.
    LineRow(
        icon = if (move.isSell) Icons.Outlined.TrendingDown else Icons.Outlined.TrendingUp,
        title = when {
            // Buy and sell wording wins over the action text; an empty action leaves the bare
            // symbol, and any other action is humanised and joined to the symbol with a space.
            move.isBuy -> stringResource(R.string.finance_move_buy, move.symbol)
            move.isSell -> stringResource(R.string.finance_move_sell, move.symbol)
            move.action.isEmpty() -> move.symbol
            else -> FinanceFormat.humanised(move.action) + " " + move.symbol
        },
        subtitle = listOfNotNull(
            move.name,
            move.exchange,
            // Without a known level, the raw conviction text is shown.
            when (move.convictionLevel) {
                // When both the level and the raw text are null, this entry is null and
                // listOfNotNull drops it.
                null -> move.conviction?.let { stringResource(R.string.finance_conviction, it) }
                FinanceMove.Conviction.Low -> stringResource(R.string.finance_conviction_low)
                FinanceMove.Conviction.Medium -> stringResource(R.string.finance_conviction_medium)
                FinanceMove.Conviction.High -> stringResource(R.string.finance_conviction_high)
            },
            move.expiresText(locale, now)?.let {
                // The expiry part appears only when expiresText yields text for this locale and
                // time; if every part is null, the subtitle becomes null rather than an empty
                // string.
                stringResource(R.string.finance_until, it)
            },
        ).joinToString(" · ").ifEmpty { null },
        value = move.weightText(locale),
    )
    // Thesis and wrong-if rows each bring their own divider, so a divider is drawn only for rows
    // that are present.
    move.thesis?.let {
        HorizontalDivider(color = Palette.line)
        LineRow(icon = Icons.Outlined.Lightbulb, title = it)
    }
    move.wrongIf?.let {
        HorizontalDivider(color = Palette.line)
        LineRow(
            icon = Icons.Outlined.WarningAmber,
            title = stringResource(R.string.finance_wrong_if, it),
        )
    }
    // The thread id joins the move id and the source index, so two sources with the same title
    // stay distinct, and remember rebuilds the click lambda only when the context or source
    // changes.
    move.sources.forEachIndexed { i, source ->
        HorizontalDivider(color = Palette.line)
        LineRow(
            icon = Icons.Outlined.Language,
            title = source.title,
            testTag = "finance.move.source",
            control = ControlKind.LEAVE,
            thread = "${move.id}.$i",
            onClick = remember(context, source) { { openWeb(context, source.url) } },
        )
    }
    // This divider is drawn in every case, before whichever closing area follows.
    HorizontalDivider(color = Palette.line)

    // The state is computed once for this now and shared by the order branch and the
    // recorded-answer branch.
    val state = move.state(now)
    // Exactly one closing area is shown: answer pills, order details, or, with no answer possible
    // and no order, the recorded answer with the state's pill, falling back to Off.
    val order = move.order
    when {
        // Live and unanswered — approve or refuse.
        move.offersAnswer(now) ->
            if (answering.value == move.id) {
                // Only the move whose id matches answering shows the indicator; other moves keep
                // their pills.
                Working(R.string.finance_sending)
            } else {
                Row(
                    modifier = Modifier.padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Pill(
                        label = stringResource(R.string.finance_approve),
                        primary = true,
                        enabled = true,
                        tag = "finance.move.approve",
                        kind = ControlKind.PAY,
                        detail = move.id,
                        onClick = remember(moves, answer, move) {
                            {
                                // Some approvals need a follow-up step first.
                                if (moves.approveNeedsFollow) {
                                    // This only starts the follow-up; answer is not called here,
                                    // so the move stays unanswered until that step calls it.
                                    following.value = true
                                } else {
                                    answer(move, true)
                                }
                            }
                        },
                    )
                    // Refusing never goes through the follow-up and calls answer with false
                    // directly.
                    Pill(
                        label = stringResource(R.string.finance_refuse),
                        primary = false,
                        enabled = true,
                        tag = "finance.move.refuse",
                        kind = ControlKind.ANSWER,
                        detail = move.id,
                        onClick = remember(answer, move) { { answer(move, false) } },
                    )
                }
            }
        // Reached only when the move no longer offers an answer but carries an order.
        order != null -> {
            // The broker's own sentence leads, and the case state
            // stands in when there is none.
            val detail = buildList {
                // The state word joins the detail only when the sentence has taken the title,
                // since otherwise the state word is the title; TooSmall is left out even then.
                if (order.sentence != null && state != FinanceMoveState.TooSmall) {
                    add(moveWord(state))
                }
                // Shares, value and note are each added only when present, so the detail lists
                // just the known parts.
                shares(order.shares, context, locale)?.let(::add)
                order.value?.let { add(FinanceMoney.amount(it, order.currency, locale)) }
                order.note?.let(::add)
                if (state == FinanceMoveState.Drafted) {
                    add(stringResource(R.string.finance_cancel_in_questrade))
                }
                // Any brokerage state except Filled adds the cancel-at-brokerage hint; Drafted
                // gets its own hint above.
                if (state.isAtBrokerage && state != FinanceMoveState.Filled) {
                    add(stringResource(R.string.finance_cancel_at_brokerage))
                }
            }.joinToString(" · ").ifEmpty { null }
            LineRow(
                icon = Icons.Outlined.ReceiptLong,
                title = order.sentence ?: moveWord(state),
                subtitle = detail,
            )
        }
        else -> LineRow(
            icon = Icons.Outlined.ReceiptLong,
            title = stringResource(R.string.finance_your_answer),
            pill = (state.pill ?: FinanceStatePill.Off) to moveWord(state),
        )
    }
}
