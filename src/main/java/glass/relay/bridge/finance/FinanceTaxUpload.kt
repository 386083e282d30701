package glass.relay.bridge.finance

/** The tax upload cards, each under a fixed file name. */
enum class FinanceTaxUpload(val fileName: String)
{
    Paystub("Pay stub.jpg"),
    Noa("Notice of assessment.jpg"),
    Receipt("Receipt.jpg"),
    ;

    /** The document kind — `null` for receipts. */
    val documentKind
        get() = when (this)
        {
            Paystub -> "paystub"
            Noa -> "noa"
            // Receipts have no document kind; only pay stubs and notices carry one.
            Receipt -> null
        }
}
