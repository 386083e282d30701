package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BrowserFootItem(
	private val frame: BrowserFrame,
)
{
	/**
	 * The LazyItemScope receiver is never read; only the frame is shown.
	 */
	@Suppress("UnusedReceiverParameter")
	@Composable
	fun LazyItemScope.Item()
	{
		// the live browser foot at the end of the list
		LiveBrowserFoot(frame)
	}
}
