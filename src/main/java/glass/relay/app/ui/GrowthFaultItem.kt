package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import glass.relay.bridge.goals.GrowthResult

/** A quiet fault line, when the current growth result has a sentence to show. */
@Composable
fun LazyItemScope.GrowthFaultItem(fault: MutableState<GrowthResult?>) {
    // growthSentence takes the nullable value directly. Nothing is drawn when it returns null.
    growthSentence(fault.value)?.let { GrowthFault(it) }
}
