/*
 * Adapts an item-based span function to the grid's index-based span callback, looking up the item
 * at each index and passing the span scope through.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class FootageScreenItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(it: LazyGridItemSpanScope, index: Int): GridItemSpan = 
        span.invoke(it, items[index]) 
}
