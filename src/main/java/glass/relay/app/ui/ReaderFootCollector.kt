package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import glass.relay.bridge.conversation.ConversationFoot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Each value carries whether the foot was measured, whether the list is still
// scrolling, and the foot row's index. Keeps readerAtFoot current and clears the
// drag flag once a scroll ends.
internal class ReaderFootCollector(
	private val list: LazyListState,
	private val wasScrolling: Ref.BooleanRef,
	private val readerAtFoot: MutableState<Boolean>,
	private val dragged: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Int?>>
{
	/**
	 * atEnd, scrolling and footIndex come from the value's first, second and third parts, in that
	 * order.
	 */
	override suspend fun emit(value: Triple<Boolean, Boolean, Int?>)
	{
		val atEnd = value.first
		val scrolling = value.second
		val footIndex = value.third
		// only a value that measured the foot re-tests it against the viewport height
		if (atEnd)
		{
			// When atEnd is false, readerAtFoot keeps its previous value rather than being reset.
			readerAtFoot.value = ConversationFoot.atFoot(footIndex, list.layoutInfo.viewportSize.height)
		}
		// a scroll just ended: drop the drag flag
		if (wasScrolling.element && !scrolling) dragged.value = false
		// Stored after the check, so the next value compares against this one and a scroll end is
		// seen.
		wasScrolling.element = scrolling
	}
}
