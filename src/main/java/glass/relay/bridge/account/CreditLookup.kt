package glass.relay.bridge.account

/** What one read of the balance came to, ready for the Billing surface. */
sealed class CreditLookup {
    data class Balance(val balance: CreditBalance) : CreditLookup()
    data class Refused(val fault: CreditFault) : CreditLookup()
    /**
     * Not a fault: nobody is signed in, so the ledger was never asked.
     */
    data object SignedOut : CreditLookup()
}
