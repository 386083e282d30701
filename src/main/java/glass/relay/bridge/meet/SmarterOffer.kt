package glass.relay.bridge.meet

import glass.relay.bridge.accounts.CodingAccountRow

/** The pure parts of the "smarter" offer in setup. */
object SmarterOffer {
    const val TITLE_KEY = "meet_smarter_title"
    const val ASKING_KEY = "meet_smarter_asking"
    const val LINE_KEY = "meet_smarter_line"

    /** What the offer shows: the rows once any account is available, nothing once heard,
     * otherwise a waiting line. */
    sealed class Shows {
        data class Waiting(val key: String) : Shows()
        data class Accounts(val rows: List<CodingAccountRow>) : Shows()
        data object Nothing : Shows()
    }

    /**
     * An empty list never gives Accounts; a null waitKey falls back to ASKING_KEY.
     */
    fun of(accounts: List<CodingAccountRow>, heard: Boolean, waitKey: String?): Shows = when {
        // An available account wins over heard, and every row is passed on, including unavailable
        // ones.
        accounts.any { it.available } -> Shows.Accounts(accounts)
        heard -> Shows.Nothing
        else -> Shows.Waiting(waitKey ?: ASKING_KEY)
    }

    /** The way-out key: done once an account is connected, "not now" otherwise. */
    fun leaveKey(accounts: List<CodingAccountRow>): String =
        if (accounts.any { it.isConnected }) "meet_smarter_done" else "meet_smarter_not_now"
}
