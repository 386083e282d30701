package glass.relay.app.ui

/**
 * A singleton with no members, recognised only by its identity.
 */
internal object Missing
