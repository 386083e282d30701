package glass.relay.app.ui

/** Coroutine body that calls [onMore]. */
suspend fun onMoreAction(onMore: () -> Unit) = onMore()
