package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * One coding-assistant account as the bridge reports it: its linking
 * phase, what the row shows, and how the row is found by search.
 */
data class CodingAccountRow(
    val vendor: String,
    val label: String,
    val phase: Phase,
    val url: String = "",
    val code: String = "",
    val needsCode: Boolean = false,
    val account: String = "",
    val note: String = "",
    val expiresAtMs: Long? = null,
    // Whether the bridge can link this vendor.
    val available: Boolean = true,
    // Claude plans reported for this account.
    val plans: List<ClaudePlan> = emptyList(),
) {
    /** Connected, or holding at least one plan. */
    val isConnected get() = phase == Phase.Connected || plans.isNotEmpty()

    /**
     * Finishing still counts as waiting, so the row keeps showing its status line.
     */
    val isWaiting get() = phase == Phase.Waiting || phase == Phase.Finishing

    val openURL get() = if (url.isEmpty()) null else url

    val asksForCode get() = needsCode && phase == Phase.Waiting

    /** A string key, or the bridge's own note shown as it is. */
    val line: Said get() {
        // A non-empty note replaces the status line in every phase.
        val r = note
        if (r.isNotEmpty()) return Said.Box(r)
        return when (phase) {
            Phase.Connected -> {
                // With two or more plans, the plan count is shown instead of the account name.
                if (plans.size >= 2) ClaudePlans.connectedLine(plans.size)
                else if (account.isEmpty()) Said.Key("accounts_connected")
                else Said.Key("accounts_connected_as", account)
            }
            Phase.Off -> Said.Key("accounts_not_connected")
            Phase.Starting -> Said.Key("accounts_starting")
            Phase.Waiting -> if (needsCode) Said.Key("accounts_paste_code") else Said.Key("accounts_enter_code")
            Phase.Finishing -> Said.Key("accounts_checking")
            Phase.Failed -> Said.Key("accounts_didnt_finish")
        }
    }

    /** Which program the label runs on, when that is not already the
     *  label. */
    val runs: String? get() {
        val family = when (vendor) {
            "claude-code" -> "Claude Code"
            "codex" -> "Codex"
            else -> return null
        }
        // A label that equals the program name, ignoring case, gives null, so the name is not
        // shown twice.
        return if (family.equals(label, ignoreCase = true)) null else family
    }

    /** What the row says beneath its name: the status line while
     *  unavailable, waiting, connected or failed; otherwise the program
     *  name, if it adds anything to the label. */
    val rowLine: Said? get() = when {
        // An unavailable row shows its status line even in Off or Starting.
        !available || isWaiting -> line
        phase == Phase.Connected || phase == Phase.Failed -> line
        else -> runs?.let { Said.Box(it) }
    }

    /**
     * True when the squashed query starts one of the search names, or
     * when one of its words equals a search name or is one followed
     * only by digits. A query with fewer than three letters or digits
     * matches nothing.
     */
    fun matches(query: String): Boolean {
        val typed = squash(query)
        // For example, "cl" matches nothing, while "c-l-a" squashes to "cla" and matches "claude".
        if (typed.length < 3) return false
        val names = searchNames
        // The query is squashed across its separators, so "Claude Co" becomes "claudeco" and
        // matches "claudecode".
        if (names.any { it.startsWith(typed) }) return true
        val words = Regex("[^\\p{L}\\p{N}]+")
            .split(fold(query))
            .filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        // A name followed by a version number, such as claude3, still matches.
        return words.any { w -> names.any { n ->
            w == n || (w.startsWith(n) && w.substring(n.length).all { it.isDigit() })
        } }
    }

    // The label, the program, the vendor id and the vendor's other
    // known names, squashed and without repeats.
    private val searchNames: List<String>
        get() {
            val own = when (vendor) {
                "claude-code" -> listOf("claude", "anthropic", "claudecode")
                "codex" -> listOf("codex", "chatgpt", "openai", "gpt")
                else -> emptyList()
            }
            // A null runs contributes "", which the filter drops; distinct keeps the first of any
            // repeats.
            return listOf(label, runs ?: "", vendor).plus(own)
                .map { squash(it) }.filter { it.isNotEmpty() }.distinct()
        }

    companion object {
        /** The folded text with everything but letters and digits dropped. */
        private fun squash(text: String): String {
            val folded = fold(text)
            return buildString {
                for (ch in folded) if (ch.isLetterOrDigit()) append(ch)
            }
        }

        /** The rows that match the query, in their original order. */
        fun found(rows: List<CodingAccountRow>, query: String): List<CodingAccountRow> =
            rows.filter { it.matches(query) }

        /**
         * Turns what the user pasted into a code to send. A URL yields
         * its code query parameter, joined to its state as code#state
         * when there is one; anything else is kept whole unless it
         * holds whitespace. Null when nothing usable is found.
         */
        fun pastedCode(raw: String?): String? {
            val text = raw?.trim() ?: return null
            // Pastes longer than 1024 characters are refused outright.
            if (text.isEmpty() || text.length > 1024) return null
            // Text that java.net.URI rejects, such as text holding spaces, falls through to the
            // plain-token rule below.
            val uri = try { java.net.URI(text) } catch (e: Exception) { null }
            // Not a URL: accepted only as a single unbroken token.
            if (uri == null || uri.scheme == null) {
                return if (text.any { it.isWhitespace() }) null else text
            }
            val fields = (uri.rawQuery ?: "").split('&')
                .filter { it.isNotEmpty() }
                .map {
                    // A parameter without '=' has an empty value.
                    val key = it.substringBefore('=')
                    val value = if (it.contains('=')) it.substringAfter('=') else ""
                    unescape(key) to unescape(value)
                }
            // With repeated keys, the first occurrence wins.
            val code = fields.firstOrNull { it.first == "code" }?.second
            // A URL with no code, such as one carrying only state, yields null even though it
            // parsed.
            if (code.isNullOrEmpty()) return null
            val state = fields.firstOrNull { it.first == "state" }?.second
            return if (state.isNullOrEmpty()) code else "$code#$state"
        }

        /** Percent-decodes a query part, keeping '+' as a literal plus
         *  rather than a space; the part is returned unchanged if it
         *  cannot be decoded. */
        private fun unescape(part: String): String =
            try { java.net.URLDecoder.decode(part.replace("+", "%2B"), "UTF-8") }
            catch (e: Exception) { part }

        fun decode(o: JSONObject?): CodingAccountRow? {
            o ?: return null
            val vendor = str(o, "vendor")?.takeIf { it.isNotEmpty() } ?: return null
            // A missing or unrecognised phase string decodes as Off rather than dropping the row.
            val phase = Phase.entries.firstOrNull { it.wire == str(o, "phase") } ?: Phase.Off
            // Zero or a negative value means no expiry is known.
            val expiresAt = long(o, "expires_at")?.takeIf { it > 0 }
            return CodingAccountRow(
                vendor = vendor,
                label = nonEmpty(str(o, "label")) ?: vendor,
                phase = phase,
                url = str(o, "url") ?: "",
                code = str(o, "code") ?: "",
                needsCode = bool(o, "needs_code") ?: false,
                account = str(o, "account") ?: "",
                note = str(o, "note") ?: "",
                expiresAtMs = expiresAt,
                available = bool(o, "available") ?: false,
                plans = ClaudePlan.decodeAll(o.opt("plans")),
            )
        }
    }

    /**
     * The wire strings must match the bridge's phase values exactly.
     */
    enum class Phase(val wire: String) {
        Off("off"), Starting("starting"), Waiting("waiting"),
        Finishing("finishing"), Connected("connected"), Failed("failed"),
    }
}
