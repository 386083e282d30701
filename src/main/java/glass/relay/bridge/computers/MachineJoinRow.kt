package glass.relay.bridge.computers

import org.json.JSONObject

/**
 * One pending machine-join: a computer asking to join, shown for you to confirm
 * (you approve) or dismiss (you deny).
 * [decode] reads one pending entry; [approve]/[deny] build the command body.
 */
data class MachineJoinRow(
    val id: String,
    val name: String,
    val code: String,
    val kind: String = "personal",
    val `where`: String = "",
    val expiresAtMs: Long? = null,
) {
    /** An appliance join vs a personal computer. */
    val isAppliance: Boolean get() = kind == "appliance"

    /** The six-digit code shown with a space (`338585` → `"338 585"`). */
    val spacedCode: String get() = if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    companion object {
        /** Decode one pending entry, or null when `id`/`name`/`code` are missing. */
        fun decode(o: JSONObject?): MachineJoinRow? {
            if (o == null) return null
            val id = o.optString("id", "").takeIf { it.isNotEmpty() } ?: return null
            val name = o.optString("name", "").takeIf { it.isNotEmpty() } ?: return null
            // Only a JSON string is accepted here; a code sent as a number makes the whole row
            // null instead of being turned into text.
            val code = (o.opt("code") as? String)?.takeIf { it.isNotEmpty() } ?: return null
            // A missing, zero or negative expires_at all mean no expiry, so expiresAtMs is null.
            val exp = o.optLong("expires_at", 0L)
            return MachineJoinRow(
                id = id,
                name = name,
                code = code,
                kind = o.optString("kind", "").ifEmpty { "personal" },
                `where` = o.optString("where", ""),
                expiresAtMs = if (exp > 0) exp else null,
            )
        }

        /** The body that confirms a pending join. */
        fun approve(id: String): JSONObject = JSONObject().put("command", "machine_approve").put("connector", id)

        /** The body that dismisses a pending join. */
        fun deny(id: String): JSONObject = JSONObject().put("command", "machine_deny").put("connector", id)
    }
}
