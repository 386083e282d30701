package glass.relay.app.ui

import glass.relay.app.RelayApplication

/**
 * Claims the box for the current account state, if it still needs claiming.
 */
suspend fun claimAccount(app: RelayApplication) {
    // The account state is read at call time and passed on as is.
    app.claimant.claimIfNeeded(app.account.state)
}
