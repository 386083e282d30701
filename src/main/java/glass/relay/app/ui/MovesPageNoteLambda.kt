package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import glass.relay.bridge.finance.FinanceResult

// Shows the current fault as a note, when it has a sentence to say.
internal class MovesPageNoteLambda(val faultDelegate: MutableState<FinanceResult?>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Nothing is drawn when sentence yields null for the current fault, which may itself be
        // null.
        val s = sentence(faultDelegate.value)
        if (s != null) Note(s, fault = true)
    }
}
