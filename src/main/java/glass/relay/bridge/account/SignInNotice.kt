package glass.relay.bridge.account

/**
 * Something the last session was told happened to this account. An error code with no case here
 * is dropped by [of].
 */
enum class SignInNotice(val wire: String, val lineKey: String) {
    LinkForAnotherAccount("link.another-account", "signin_notice_other_account"),
    LinkUsed("link.used", "signin_notice_used"),
    AccountDeleted("account.deleted", "signin_notice_account_deleted");

    /**
     * of returns null for a null code because no wire value is null. detail("Used.", "Try again")
     * gives "Used. Try again"; a null or empty own gives the line alone.
     */
    companion object {
        /** Preferences key for the pending notice. */
        const val PREFS_KEY = "onboarding.signInNotice"

        /** The notice a wire code names, or null for anything not known here. */
        fun of(raw: String?): SignInNotice? = entries.firstOrNull { it.wire == raw }

        /** The detail line: the notice, then the extra words if there are any. */
        fun detail(line: String, own: String?): String =
            if (own.isNullOrEmpty()) line else "$line $own"
    }
}
