package glass.relay.bridge.finance

/** Which product a link is for; selects the start and finish verbs. */
enum class FinanceLinkProduct {
    Bank,
    Investments,
    ;

    /** The start command for this product: bank uses [FinanceWire.linkStart] as is, investments its own verb with the same args. */
    fun start(item: String? = null): FinanceCommand {
        val base = FinanceWire.linkStart(item)
        return when (this) {
            Bank -> base
            // Only the verb changes. The args, with a trimmed item id or none at all, are reused
            // from the bank command.
            Investments -> FinanceCommand(FinanceVerb.InvestmentsLinkStart, base.args)
        }
    }

    /** The finish or update command for this product. Null when [FinanceWire.afterLink] gives none. */
    fun afterLink(
        publicToken: String,
        institution: FinanceLinkedInstitution?,
        accounts: List<FinanceLinkedAccount>,
        updating: String?,
    ): FinanceCommand? {
        // A blank token gives null for both products before any verb is chosen.
        val command = FinanceWire.afterLink(publicToken, institution, accounts, updating) ?: return null
        return when (this) {
            Bank -> command
            // The args keep the update or fresh shape that afterLink chose.
            Investments -> FinanceCommand(FinanceVerb.InvestmentsLinkFinish, command.args)
        }
    }
}
