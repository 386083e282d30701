package glass.relay.bridge.meet

import org.json.JSONObject

/** Builds the relay's `trust` command for a computer and reads the trust
 * state back from the relay's payloads. */
object ComputerTrust {
    const val BROWSER = "browser"
    const val CLAUDE_CODE = "claude_code"
    const val MEET_COPY = "meet-3"
    const val LINE_KEY = "meet_trust_line"
    const val TITLE_KEY = "meet_trust_title"

    /** A `trust` command turning [connector] on or off for [computer];
     * [copy] is sent only when turning on. */
    fun payload(
        computer: String, connector: String = BROWSER, on: Boolean,
        copy: String? = null,
    ): JSONObject = JSONObject()
        .put("command", "trust")
        .put("computer", computer.trim().lowercase())
        .put("connector", connector)
        .put("on", on)
        .also { if (on && copy != null) it.put("copy", copy) }

    /** Whether the payload says the browser is trusted, read from
     * connectors.trusted.browser, then trust.browser, then trusted;
     * null when none of them gives a boolean. */
    fun trusted(payload: JSONObject): Boolean? {
        // The nested form wins when it holds a boolean. A null or non-boolean value there falls
        // through to the next form.
        val withManners = payload.optJSONObject("connectors")?.optJSONObject("trusted")
        if (withManners != null && withManners.has(BROWSER) && !withManners.isNull(BROWSER)) {
            (withManners.opt(BROWSER) as? Boolean)?.let { return it }
        }
        val plain = payload.optJSONObject("trust")
        if (plain != null && plain.has(BROWSER) && !plain.isNull(BROWSER)) {
            (plain.opt(BROWSER) as? Boolean)?.let { return it }
        }
        // The top-level flag is checked last. If it is present and not null but not a boolean, the
        // result is null.
        if (payload.has("trusted") && !payload.isNull("trusted")) {
            return payload.opt("trusted") as? Boolean
        }
        return null
    }
}
