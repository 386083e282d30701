package glass.relay.app.ui

/**
 * An offer to add accounts to an item that is already linked: the item it turns on and the
 * sentence that asks it.
 */
data class FinanceAddAccountsOffer(val item: String, val line: String)
