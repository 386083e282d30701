package glass.relay.bridge.diagnostics

/** How the consent sheet is entered, derived by [Companion.of]. */
public enum class ConsentEntry {
    /** Consent already decided. */
    None,
    /** Not decided yet, at the welcome step. */
    Welcome,
    /** Not decided yet, outside the welcome step. */
    Update;

    public companion object {
        /**
         * decided is checked first, so atWelcome matters only while consent is undecided.
         */
        public fun of(decided: Boolean, atWelcome: Boolean): ConsentEntry = when {
            decided -> None
            atWelcome -> Welcome
            else -> Update
        }
    }
}
