package glass.relay.app.ui

import glass.relay.app.RelayApplication

/**
 * Wakes the box directory.
 */
suspend fun wakeDirectory(app: RelayApplication) {
    // Suspends until the directory's wake call returns.
    app.directory.wake()
}
