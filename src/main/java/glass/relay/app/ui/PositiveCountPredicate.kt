package glass.relay.app.ui

/**
 * Zero and negative counts both give false.
 */
internal class PositiveCountPredicate : suspend (Int) -> Boolean
{
	// true once the count is greater than zero
	override suspend fun invoke(count: Int): Boolean = count > 0
}
