package glass.relay.app.ui

import glass.relay.app.yourai.YourAISession

/** Asks the session for the rest of its list. */
class LoadMoreAction(private val session: YourAISession) {
    /**
     * Suspends as long as loadMore does; anything it throws reaches the caller.
     */
    suspend fun run() {
        session.loadMore()
    }
}
