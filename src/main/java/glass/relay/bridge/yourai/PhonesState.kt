package glass.relay.bridge.yourai

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The box's `phones.state` reply. Missing fields fall back to empty
 * strings, zero and false; a phone entry without an `install` is skipped.
 * `you` is the install of this phone, which [ordered] puts first.
 */
data class PhonesState(
    val you: String = "",
    val phones: List<PhoneApp> = emptyList(),
    val older: OlderPhoneApps = OlderPhoneApps()
) {
    /** Phones with a live connection, plus the older group's connected count. */
    val connectedCount: Int get() = phones.count { it.connected > 0 } + older.connected

    /** This phone first, the rest as the box listed them. */
    val ordered: List<PhoneApp>
        get() {
            // Every entry whose install equals you moves to the front in list order, and nothing
            // is dropped. Decoded entries never have an empty install, so an empty you leaves the
            // list as the box sent it.
            val me = phones.filter { it.install == you }
            return me + phones.filter { it.install != you }
        }

    companion object {
        /**
         * Returns null only for another message type. A missing or non-object payload still
         * decodes to an empty state.
         */
        fun decode(envelope: RelayEnvelope): PhonesState? {
            if (envelope.type != "phones.state") return null
            val p = envelope.payloadObject() ?: JSONObject()
            val list = p.optJSONArray("phones") ?: JSONArray()
            val phones = (0 until list.length()).mapNotNull { i ->
                val o = list.optJSONObject(i) ?: return@mapNotNull null
                // An empty install counts the same as a missing one, so the entry is skipped.
                val install = o.optString("install", "").ifEmpty { return@mapNotNull null }
                PhoneApp(
                    install = install,
                    name = o.optString("name", ""),
                    model = o.optString("model", ""),
                    os = o.optString("os", ""),
                    build = o.optString("build", ""),
                    connected = o.optInt("connected", 0),
                    lastSeenMs = o.optLong("last_seen", 0L),
                    refused = o.optBoolean("refused", false)
                )
            }
            // A missing older group decodes as zero, zero and false, so it adds nothing to
            // connectedCount.
            val older = p.optJSONObject("older") ?: JSONObject()
            return PhonesState(
                you = p.optString("you", ""),
                phones = phones,
                older = OlderPhoneApps(
                    older.optInt("connected", 0),
                    older.optLong("last_seen", 0L),
                    older.optBoolean("refused", false)
                )
            )
        }
    }
}
