package glass.relay.bridge.life

import org.json.JSONArray
import org.json.JSONObject

/**
 * Automations over the bridge: the message type strings the feature emits
 * or parses, and the payload constructors and decoders.
 */
object AutomationsWire {

    // Request the current list.
    const val REQUEST = "automations.request"
    // Full-list snapshot (`re` echoed when it answers a request).
    const val STATE = "automations.state"
    // Pause an automation (`{id}`).
    const val PAUSE = "automation.pause"
    // Resume an automation (`{id}`).
    const val RESUME = "automation.resume"

    /** Outbound payload: just the automation's id. */
    fun id(id: String): JSONObject =
        JSONObject().put("id", id)

    /** `automations.state` payload → rows, or null when off-model. */
    fun list(payload: Any?): AutomationList? {
        if (payload !is JSONObject) return null
        val array = payload.opt("automations") as? JSONArray ?: return null
        // An empty `re` is treated the same as an absent one.
        val echo = (payload.opt("re") as? String)?.takeIf(String::isNotEmpty)
        // The `return null` inside `map` exits `list`, so one undecodable entry drops the whole
        // snapshot, not just that row.
        val rows = (0 until array.length())
            .map { row(array.opt(it)) ?: return null }
        return AutomationList(echo, rows)
    }

    private fun row(value: Any?): AutomationRow? {
        val entry = value as? JSONObject ?: return null
        // An entry needs a non-empty string id; otherwise it is rejected, and with it the whole
        // list.
        val id = (entry.opt("id") as? String)?.takeIf(String::isNotEmpty) ?: return null
        return AutomationRow(
            id = id,
            name = entry.string("name"),
            state = entry.string("state"),
            on = entry.bool("on"),
            approved = entry.bool("approved"),
            whenLine = entry.string("when"),
            who = entry.string("who"),
            how = entry.string("how"),
            lastRunAt = Wire.date(entry.opt("last_run_at")),
            cardID = entry.string("card_id").takeIf { it.isNotEmpty() },
            results = results(entry.opt("results")),
        )
    }

    /**
     * A missing key or a non-string value becomes "", so a number under a text key is not
     * converted.
     */
    private fun JSONObject.string(key: String): String =
        (opt(key) as? String).orEmpty()

    /**
     * Only a JSON boolean counts; a string "true" or a 1 reads as false.
     */
    private fun JSONObject.bool(key: String): Boolean =
        opt(key) as? Boolean ?: false

    private fun results(value: Any?): AutomationResults {
        // A missing or non-object `results` yields all-zero counts rather than rejecting the row.
        val obj = value as? JSONObject ?: return AutomationResults()
        // Missing or non-numeric counts read as 0, negatives clamp to 0, and fractions truncate
        // (2.9 → 2).
        fun n(key: String): Int = ((obj.opt(key) as? Number)?.toInt() ?: 0).coerceAtLeast(0)
        return AutomationResults(
            sent = n("sent"),
            replied = n("replied"),
            optedOut = n("opted_out"),
            failed = n("failed"),
            skipped = n("skipped"),
            waiting = n("waiting"),
        )
    }

    /**
     * True when a reply means the box doesn't speak the message type:
     * "no such message type" / "unknown_type" in the message, or an
     * `unknown_type` code.
     */
    fun isUnsupported(code: String, message: String): Boolean =
        message.contains("no such message type") ||
            message.contains("unknown_type") ||
            code == "unknown_type"
}
