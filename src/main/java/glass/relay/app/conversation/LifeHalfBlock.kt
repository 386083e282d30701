package glass.relay.app.conversation

/**
 * Runs [block] from within a launched coroutine.
 */
internal suspend fun runLifeHalfBlock(block: suspend () -> Unit) = block()
