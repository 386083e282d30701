package glass.relay.bridge.accounts

/**
 * One accounts change the bridge is waiting on — sending a letter is only half the errand; its finishing is the
 * hub reporting the connected app or the saved site actually changed. Built from the act and the envelope that
 * sent it.
 */
data class AccountsErrand(
    val act: Act,
    val envelope: String,
    val state: State = State.Waiting,
    val link: String? = null,        // a waiting consent link, handed out once by takeLink()
    val askedAtMs: Long = System.currentTimeMillis(),
    val timedOut: Boolean = false,
    val waitsOnSignIn: Boolean = false,
) {
    sealed class Act {
        data class AppConnect(val toolkit: String) : Act()
        data class AppDisconnect(val toolkit: String) : Act()
        /** savedBefore: the site's saved_at at ASK time — null when it wasn't in the list. */
        data class SiteAdd(val host: String, val savedBefore: Long?) : Act()
        data class SiteRemove(val kind: String) : Act()
    }

    sealed class State {
        data object Waiting : State()
        data object Done : State()
        data class Refused(val said: Said) : State()
    }

    /** A hub refusal re: our envelope. */
    fun refused(re: String, code: String, message: String): AccountsErrand? =
        if (re != envelope || state !is State.Waiting) null
        else copy(state = State.Refused(words(code, message)))

    /** A hub ack re: our envelope — done, unless it was a connect (wait for the app to show there). */
    fun acked(re: String): AccountsErrand? = when {
        // Null means the reply was not for this errand, either because the envelope differs or
        // because the errand has already settled.
        re != envelope || state !is State.Waiting -> null
        // Returning this, not null, claims the ack while the state stays Waiting.
        act is Act.AppConnect -> this // a connect finishes once the app shows up active
        else -> copy(state = State.Done)
    }

    /** A fresh listing arrived — who has finished our changing? */
    fun apply(apps: List<ConnectedApp>, sites: List<SavedSite>, pending: List<ConnectorSignInRow>): AccountsErrand {
        // This check runs before the state check because a consent link already marks the errand
        // Done while the sign-in is still being watched.
        if (waitsOnSignIn && act is Act.AppConnect) {
            // Waiting on a sign-in: stop waiting only once the toolkit is active, or keep watching.
            if (apps.isEmpty()) return this
            return if (apps.any { it.toolkit == act.toolkit && it.status == ConnectedApp.Status.Active })
                copy(waitsOnSignIn = false)
            else this
        }
        if (state != State.Waiting) return this
        return when (act) {
            is Act.AppConnect -> {
                // A pending sign-in for the toolkit with an HTTPS link → done, carrying that link,
                // and waiting on the sign-in from here on.
                val pendingRow = pending.firstOrNull { it.id.kind == act.toolkit }
                // Only a link whose scheme is https, in any letter case, is carried; any other
                // link falls through to the app checks.
                val consentUrl = pendingRow?.openURL?.takeIf { it.lowercase().startsWith("https://") }
                when {
                    consentUrl != null ->
                        copy(state = State.Done, link = consentUrl, waitsOnSignIn = true)
                    // An empty app listing neither finishes nor refuses a connect.
                    apps.isEmpty() -> this
                    apps.any { it.toolkit == act.toolkit && it.status == ConnectedApp.Status.Active } ->
                        copy(state = State.Done)
                    else -> this
                }
            }
            is Act.AppDisconnect ->
                if (apps.none { it.toolkit == act.toolkit }) copy(state = State.Done) else this
            is Act.SiteAdd -> {
                val fresh = sites.any {
                    // With no earlier saved_at, any matching site finishes the add. Otherwise the
                    // site's saved_at must be strictly later: a site saved at 500 before the ask
                    // needs 501 or more.
                    sameSite(it.host, act.host) && (act.savedBefore == null || it.savedAtMs > act.savedBefore)
                }
                if (fresh) copy(state = State.Done) else this
            }
            is Act.SiteRemove ->
                if (sites.none { it.id.kind == act.kind }) copy(state = State.Done) else this
        }
    }

    /** Hands out the consent link once — the errand keeps everything else. */
    fun takeLink(): Pair<String?, AccountsErrand> = link to copy(link = null)

    companion object {
        /** A letter that never left the transport. */
        fun unsent(act: Act): AccountsErrand =
            AccountsErrand(act, "", State.Refused(Said.Key("accounts_offline")))

        // The prior saved_at is taken from the listing at ask time, so a re-save of a known site
        // is told apart from the old entry.
        fun siteAdd(host: String, sites: List<SavedSite>, envelope: String): AccountsErrand =
            AccountsErrand(Act.SiteAdd(host, sites.firstOrNull { sameSite(it.host, host) }?.savedAtMs), envelope)

        fun words(code: String, message: String): Said {
            // unknown_type, or bad_payload "no connector named", means the hub needs an update;
            // otherwise the hub's own message, or a generic sentence when it is blank.
            val needsUpdate = code == "unknown_type" ||
                (code == "bad_payload" && message == "no connector named")
            // The message is compared exactly, untrimmed and case-sensitive.
            return if (needsUpdate) Said.Key("accounts_needs_update")
            else message.trim().ifEmpty { null }?.let(Said::Box) ?: Said.Key("accounts_didnt_work")
        }

        /** Exact host or a dot-boundary parent — api.github.com counts for github.com. */
        internal fun sameSite(a: String, b: String): Boolean =
            a == b || a.endsWith(".$b") || b.endsWith(".$a")
    }
}
