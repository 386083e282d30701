package glass.relay.bridge.finance

/** The words this module shows. */
interface FinanceLinkWords {
    /**
     * [bank] is the item title, which is already yourBank when the institution is missing.
     */
    fun alreadyConnected(bank: String): String

    /** Fallback when a failed link gave no message. */
    val didntConnect: String

    /** Fallback name for an item without an institution. */
    val yourBank: String
}
