package glass.relay.app.ui

/**
 * The door out to the Plaid Link sheet.
 */
fun interface PlaidLinkDoor {
    /**
     * The Boolean lets callers tell whether the sheet opened.
     */
    fun open(token: String): Boolean
}
