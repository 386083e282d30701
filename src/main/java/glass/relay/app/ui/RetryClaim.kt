package glass.relay.app.ui

import glass.relay.app.RelayApplication

// Asks the claimant to claim the box for the current account state, if it still needs one.
internal suspend fun retryClaim(app: RelayApplication) {
    // Reads the account state at call time, so each retry uses the current state.
    app.claimant.claimIfNeeded(app.account.state)
}
