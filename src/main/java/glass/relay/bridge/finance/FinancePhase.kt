/*
 * Picks the finance screen phase from the optional FinanceState, the relay link state and a
 * banks-open flag, and attaches display hints such as the empty-screen message and the bank glyph.
 * The checks run in order, so an unavailable feature outranks closed banks, which outrank a
 * missing bank connection.
 */
package glass.relay.bridge.finance

import glass.relay.bridge.link.RelaydLink

enum class FinancePhase {

    Waiting,

    Offline,

    Unavailable,

    BanksPending,

    NoBank,

    Ready;

    val offersConnect: Boolean get() = this == NoBank

    val emptyLine: EmptyLine?
        get() = when (this) {
            Waiting -> null
            Offline -> EmptyLine.NotConnected
            Unavailable -> EmptyLine.NotAvailable
            BanksPending -> EmptyLine.BanksLater
            NoBank -> EmptyLine.NoBank
            Ready -> null
        }

    val bankGlyph: Boolean get() = this == BanksPending || this == NoBank

    enum class EmptyLine(val english: String) {
        NotConnected("Not connected to your AI"),
        NotAvailable("Not available on your AI"),
        NoBank("No bank connected yet"),
        BanksLater("Banks connect later this year"),
    }

    companion object {

        fun of(state: FinanceState?, link: RelaydLink.State, banksOpen: Boolean = false): FinancePhase {
            // With no state yet, an open or connecting link waits and any other link state is
            // offline.
            if (state == null) {
                return when (link) {
                    RelaydLink.State.Open, RelaydLink.State.Connecting -> Waiting
                    else -> Offline
                }
            }
            if (!state.available) return Unavailable
            // banksOpen defaults to false, so callers that omit it never reach NoBank or Ready.
            if (!banksOpen) return BanksPending
            if (!state.connected) return NoBank
            return Ready
        }
    }
}
