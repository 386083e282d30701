package glass.relay.bridge.account

/** Loads, saves and clears the persisted [AccountSession]. */
interface AccountSessionStore {
    /** Returns a session loaded from the vault, or null if absent or unreadable. */
    fun loadSession(): AccountSession?

    /** Persists the session, returning whether the vault actually kept it. */
    fun save(session: AccountSession): AccountWrite

    /** Removes the persisted session. */
    fun clearSession()
}
