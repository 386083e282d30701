/*
 * Decodes one offered subscription from JSON and gives null when MeetSmarter.vendor rejects the
 * vendor text.
 */
package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * One subscription on offer: which lab, a display name, and whether it is connected.
 *
 * Decoding drops an unknown [vendor] wholesale; a missing name falls back to the vendor's
 * default one.
 */
data class MeetPlan(
    val vendor: String,
    val name: String,
    val connected: Boolean,
) {
    companion object {
        fun decode(raw: JSONObject?): MeetPlan? {
            if (raw == null) return null
            val vendor = MeetSmarter.vendor(raw.str("vendor")) ?: return null
            val name = raw.text("name") ?: MeetSmarter.defaultName(vendor)
            // connected is true only for a JSON boolean true; the string "true" gives false.
            return MeetPlan(vendor = vendor, name = name, connected = raw.opt("connected") == true)
        }
    }
}
