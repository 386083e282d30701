/*
 * Wraps a composable line as a lazy-list item that just runs it.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LineItem(
	private val line: @Composable() () -> Unit,
)
{
	@Suppress("UnusedReceiverParameter")
	@Composable
	fun LazyItemScope.Item()
	{
		line.invoke()
	}
}
