package glass.relay.bridge.account

/**
 * Where Glass Relay Support authenticates and holds the account and membership ledgers.
 */
data class AccountEndpoint(
    val url: String = SUPABASE_URL,
    val anonKey: String,
) {
    /**
     * anonKey is left out, so the key does not appear wherever the endpoint is printed.
     */
    override fun toString(): String = "AccountEndpoint($url)"

    companion object {
        const val SUPABASE_URL = "https://ledger.example"

        /**
         * The endpoint this build should use, or null when its anonymous key is not configured.
         */
        fun configured(anonKey: String?): AccountEndpoint? =
            anonKey?.trim()
                ?.takeIf { it.isNotEmpty() && !it.startsWith("$(") && !it.startsWith("\${") }
                ?.let { AccountEndpoint(anonKey = it) }

        /** The public site. */
        const val SITE_URL = "https://site.example"
    }
}
