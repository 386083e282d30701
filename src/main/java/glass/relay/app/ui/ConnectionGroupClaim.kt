package glass.relay.app.ui

import glass.relay.app.RelayApplication

/** Asks the app's claimant to claim for the current account state, if needed. */
internal suspend fun claimConnection(app: RelayApplication) {
    // Account state is read at call time, and the claimant decides whether to claim.
    app.claimant.claimIfNeeded(app.account.state)
}
