package glass.relay.bridge.finance

/** What a connection to the provider is for. */
enum class FinanceEnvironment {
    Production,
    Sandbox;

    companion object {
        /**
         * Matching ignores case. Null or unknown text gives null, not a default environment.
         */
        fun of(raw: String?): FinanceEnvironment? = when (raw?.lowercase()) {
            "production" -> Production
            "sandbox" -> Sandbox
            else -> null
        }
    }
}
