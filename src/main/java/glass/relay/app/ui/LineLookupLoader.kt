package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineLookup

/** Reads the current line from the app's relay line service. */
private class LineLookupLoader(private val app: RelayApplication) {
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend operator fun invoke(): LineLookup = app.relayLine.read()
}
