/*
 * Wraps a single move in a Rows container and hands all drawing to MovesPageRowsContent. Every
 * constructor value passes through unchanged, including the answering and following MutableState
 * objects the caller holds.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceMove
import glass.relay.bridge.finance.FinanceMoves
import java.util.Locale

// One lazy item for a single move, laid out in its own rows.
internal class MovesPageRowsLambda(val move: FinanceMove, val locale: Locale, val now: Long, val context: Context, val answeringDelegate: MutableState<String?>, val moves: FinanceMoves, val answer: (FinanceMove, Boolean) -> Unit, val followingDelegate: MutableState<Boolean>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Rows {
            // The lazy item scope is not used. The content receives only the constructor values.
            MovesPageRowsContent(move, locale, now, context, answeringDelegate, moves, answer, followingDelegate).invoke()
        }
    }
}
