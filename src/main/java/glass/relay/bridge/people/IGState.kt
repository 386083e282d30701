package glass.relay.bridge.people

/**
 * The Instagram connection state. [state] is open (unknown maps to NOT_AVAILABLE).
 */
data class IGState(
    val state: String,
    val username: String? = null,
    val accountType: String? = null,
    val lastSyncAt: Long? = null,
    val error: String? = null,
) {
    /** The user-facing state word; unknown maps to NOT_AVAILABLE. */
    val word: Word
        get() = when (state) {
            "none" -> Word.NOT_CONNECTED
            "initiated" -> Word.CONNECTING
            "active" -> Word.CONNECTED
            "expired" -> Word.SIGN_IN_AGAIN
            "failed" -> Word.COULDNT_CONNECT
            else -> Word.NOT_AVAILABLE
        }

    val isActive: Boolean get() = state == "active"

    /**
     * Only "expired" offers both connect and disconnect. "unavailable" and any unknown state offer
     * neither.
     */
    val isWorking: Boolean get() = state == "initiated"

    /** Connect is offered in {none, expired, failed}. */
    val offersConnect: Boolean get() = state in setOf("none", "expired", "failed")

    /** Disconnect is offered in {active, initiated, expired}. */
    val offersDisconnect: Boolean get() = state in setOf("active", "initiated", "expired")

    enum class Word { NOT_CONNECTED, CONNECTING, CONNECTED, SIGN_IN_AGAIN, COULDNT_CONNECT, NOT_AVAILABLE }

    /** The username with exactly one leading @. */
    val handle: String? get() {
        val u = username ?: return null
        // An existing leading @ is kept as it is; otherwise one is added, so "user" becomes
        // "@user".
        return if (u.startsWith("@")) u else "@$u"
    }

    companion object {
        fun decode(payload: Any?): IGState? = PeopleJson.read {
            val d = PeopleJson.obj(payload)
            // A missing state decodes as "unavailable", which maps to NOT_AVAILABLE.
            IGState(
                state = PeopleJson.strOr(d, "state", "unavailable"),
                username = PeopleJson.strNonEmpty(d, "username"),
                accountType = PeopleJson.strNonEmpty(d, "account_type"),
                lastSyncAt = PeopleJson.dateLoose(d, "last_sync_at"),
                error = PeopleJson.strNonEmpty(d, "error"),
            )
        }
    }
}
