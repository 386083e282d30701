package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import glass.relay.bridge.conversation.DayLabel

import kotlin.Unit

/** Day title above the earlier rows of that day. */
internal class WorkEarlierDayHeading(
    private val label: DayLabel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // This holds no rows itself. It only draws the label it was built with.
        DayHeading(label)
    }
}
