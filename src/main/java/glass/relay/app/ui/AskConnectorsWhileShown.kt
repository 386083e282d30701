package glass.relay.app.ui

import glass.relay.app.RelayApplication

/** Asks the user's agent once for the accounts it can connect. */
internal suspend fun askConnectorsWhileShown(app: RelayApplication) {
    // Suspends the caller until askConnectors returns.
    app.yourAI.askConnectors()
}
