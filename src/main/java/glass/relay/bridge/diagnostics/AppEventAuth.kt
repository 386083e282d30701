package glass.relay.bridge.diagnostics

/** Authentication state: a bearer token with its account, signed out, or unavailable. */
sealed class AppEventAuth {
    data object SignedOut : AppEventAuth()

    data object Unavailable : AppEventAuth()

    data class Bearer(
        val token: String,
        val account: String,
    ) : AppEventAuth()

    /**
     * Null unless Bearer; SignedOut and Unavailable carry no account.
     */
    val accountId: String? get() = (this as? Bearer)?.account
}
