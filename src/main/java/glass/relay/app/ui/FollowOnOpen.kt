package glass.relay.app.ui

import kotlinx.coroutines.CoroutineScope

// follows the foot once when launched
internal class FollowOnOpen(
	private val follow: suspend (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit
{
	// The scope is ignored, and follow always receives true.
	override suspend fun invoke(scope: CoroutineScope)
	{
		follow(true)
	}
}
