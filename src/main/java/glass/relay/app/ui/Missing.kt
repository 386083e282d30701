package glass.relay.app.ui

/**
 * A private singleton with no members, recognised only by its identity.
 */
private object Missing
