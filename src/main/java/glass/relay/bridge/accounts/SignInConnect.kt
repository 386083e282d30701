package glass.relay.bridge.accounts

import glass.relay.bridge.meet.opensByItself

/**
 * Decides what a row's "connect" tap does: reopen a page the sign-in already has, show a device
 * code, or ask the bridge.
 *
 * Taps answered with "ask" are remembered per kind, together with the rows of that kind at the
 * moment of the tap, so that [answered] can hand back the page of a sign-in that shows up (or
 * finishes) shortly afterwards. A remembered tap is dropped once [WINDOW_MS] has passed.
 */
data class SignInConnect(private val asks: Map<String, Ask> = emptyMap()) {

    /** A remembered "ask" tap: when it was made and the rows of its kind at that moment.
     * [underWay] and [pagesUnderWay] are the keys and pages of the rows that were already waiting. */
    data class Ask(val atMs: Long, val before: List<ConnectorSignInRow>) {
        val underWay: Set<String> get() = before.filter { it.isWaiting }.map { it.id.key }.toSet()
        /**
         * Rows without a page add nothing here, so a fresh row with no page always passes the page
         * check.
         */
        val pagesUnderWay: Set<String> get() = before.filter { it.isWaiting }.mapNotNull { it.openURL }.toSet()
    }

    /** What a tap resolves to. */
    sealed class Tap {
        /** Reopen the sign-in page the row already carries. */
        data class Reopen(val url: String) : Tap()
        /** Show the row's device code. */
        data class Shown(val signIn: ConnectorSignInRow) : Tap()
        /** Nothing usable yet: ask the bridge. */
        data object Ask : Tap()
    }

    fun tap(kind: String, pending: List<ConnectorSignInRow>, nowMs: Long): Pair<Tap, SignInConnect> {
        val own = pending.filter { it.id.kind == kind }
        // A waiting sign-in with enough time left that opens its own page: reopen that page.
        val page = own.asSequence()
            .filter { it.isWaiting && hasTime(it, nowMs) }
            .mapNotNull { it.opensByItself }
            .firstOrNull { safe(it) }
        // Handing back a page or a code settles the tap, so any remembered ask of this kind is
        // dropped.
        if (page != null) return Tap.Reopen(page) to copy(asks - kind)
        // Otherwise a device code that is still worth typing.
        val code = code(kind, pending, nowMs)
        if (code != null) return Tap.Shown(code) to copy(asks - kind)
        // This replaces any earlier ask of this kind, so the window restarts and the snapshot
        // becomes the rows seen now.
        return Tap.Ask to copy(asks + (kind to Ask(nowMs, own)))
    }

    /** Returns the pages owed to remembered "ask" taps that have since been answered, and the
     * state that still waits. Expired taps are dropped. */
    fun answered(pending: List<ConnectorSignInRow>, nowMs: Long): Pair<List<String>, SignInConnect> {
        if (asks.isEmpty()) return emptyList<String>() to this
        val opens = mutableListOf<String>()
        val kept = hashMapOf<String, Ask>()
        for ((kind, ask) in asks) {
            // A tap dated after nowMs also counts as expired. With WINDOW_MS of 15_000, a tap at
            // 1_000 is still checked at 16_000 and dropped at 16_001.
            if (nowMs < ask.atMs || nowMs - ask.atMs > WINDOW_MS) continue // expired
            // A new waiting row of this kind whose page was not already open at the tap…
            val fresh = pending.firstOrNull { row ->
                row.id.kind == kind && row.isWaiting && row !in ask.before &&
                    row.openURL !in ask.pagesUnderWay
            }
                // …or else a row of this kind that is no longer waiting and was not under way before.
                ?: pending.firstOrNull { row ->
                    row.id.kind == kind && !row.isWaiting && row !in ask.before &&
                        row.id.key !in ask.underWay
                }
            // Nothing has answered the tap yet: keep waiting.
            if (fresh == null) { kept[kind] = ask; continue }
            val opener = fresh.opensByItself
            // The tap counts as answered even when no https page can be opened, so it is not kept
            // either way.
            if (opener != null && safe(opener)) opens.add(opener)
        }
        return opens to SignInConnect(kept)
    }

    companion object {
        /** How long after an "ask" tap a new sign-in is still credited to that tap. */
        const val WINDOW_MS = 15_000L

        /** How much life a sign-in needs left before a tap reuses it. */
        const val REUSE_MARGIN_MS = 60_000L

        /** The first device-code row of [kind] that does not open its own page and still has time. */
        fun code(kind: String, pending: List<ConnectorSignInRow>, nowMs: Long): ConnectorSignInRow? =
            pending.firstOrNull {
                // With REUSE_MARGIN_MS of 60_000, a row expiring 59_000 ms from now is skipped and
                // one expiring 60_000 ms from now is used.
                it.id.kind == kind && it.isDeviceCode &&
                    it.opensByItself == null && hasTime(it, nowMs)
            }

        /** A row without an expiry always has time. */
        private fun hasTime(r: ConnectorSignInRow, nowMs: Long): Boolean =
            r.expiresAtMs?.let { it - nowMs >= REUSE_MARGIN_MS } ?: true

        /** Only https links are opened. */
        private fun safe(link: String): Boolean = link.lowercase().startsWith("https://")
    }
}
