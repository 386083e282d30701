package glass.relay.bridge.meet

import glass.relay.bridge.finance.FinanceCommand
import glass.relay.bridge.finance.FinanceLinkProduct
import glass.relay.bridge.finance.FinanceWire

/**
 * Which of the two money doors a connect tile opens. The wire names a CONNECTOR, not a door;
 * this maps the connector (or, failing that, the id) onto the doors the product has.
 */
enum class MeetFinanceDoor(val wire: String) {
    /** The bank door (Plaid). */
    BANK("bank"),

    /** The brokerage door (SnapTrade). */
    INVESTMENTS("investments");

    /** The command that opens this door. */
    val start: FinanceCommand
        get() = when (this) {
            BANK -> FinanceLinkProduct.Bank.start()
            INVESTMENTS -> FinanceWire.tradingConnect()
        }

    /** Its name, the shell speaking. */
    fun title(words: MeetFinanceWords): String = when (this) {
        BANK -> words.bank
        INVESTMENTS -> words.investments
    }

    /** Why a tap here went nowhere, the shell speaking. */
    fun couldNotOpen(words: MeetFinanceWords): String = when (this) {
        BANK -> words.bankCouldNotOpen
        INVESTMENTS -> words.investmentsCouldNotOpen
    }

    companion object {
        /** A proposal's door: its connector first, its id second — or none. */
        fun of(proposal: MeetProposal): MeetFinanceDoor? {
            // The connector is tried before the id, and both are lowercased. Connector "SnapTrade"
            // with id "bank" gives INVESTMENTS; no connector with id "Plaid" gives BANK.
            for (slug in listOfNotNull(proposal.connector, proposal.id).map { it.lowercase() }) {
                if (slug in MeetFinanceWire.BANK_CONNECTORS) return BANK
                if (slug in MeetFinanceWire.INVESTMENT_CONNECTORS) return INVESTMENTS
            }
            // Neither slug matched, so the tile belongs to neither door.
            return null
        }

        /** The doors this phone can open. */
        fun onThisPhone(trading: Boolean, plaid: Boolean): Set<MeetFinanceDoor> = buildSet {
            // Each door is offered only when its own flag is set: plaid gates BANK, trading gates
            // INVESTMENTS.
            if (plaid) add(BANK)
            if (trading) add(INVESTMENTS)
        }
    }
}
