package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Re-follows the foot on every value while the screen is opened, the reader sits at
// the foot and the list is not scrolling.
internal class FollowWhenIdle<T>(
	private val list: LazyListState,
	private val follow: suspend(Boolean) -> Unit,
	private val opened: MutableState<Boolean>,
	private val readerAtFoot: MutableState<Boolean>,
) : FlowCollector<Int>
{
	override suspend fun emit(value: Int)
	{
		// All three conditions must hold. The emitted value itself is ignored; each value only
		// triggers the check.
		if (opened.value && readerAtFoot.value && !list.isScrollInProgress) follow(true)
	}
}
