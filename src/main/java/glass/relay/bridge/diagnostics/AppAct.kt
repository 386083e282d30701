/*
 * AppAct is one activity-journal entry whose constructor cleans the given fields and then caps
 * them at MAX_FIELDS. Crash and hang entries are trimmed by CrashFields.trim, and they also keep a
 * separate set of up to 24 fields in wideFields. eventFields maps either set to AppEventValue, and
 * payload serialises the capped set to JSON under the kind's wire name. Equality and hashing use
 * only kind, atMs and fields.
 */
package glass.relay.bridge.diagnostics

import org.json.JSONObject

/**
 * One entry in the in-app activity journal.
 */
class AppAct(
    val kind: Kind,
    val atMs: Long,
    fields: Map<String, Value> = emptyMap(),
    /** Owning pid. */
    val pid: Int = 0,
) {
    var eid: String? = null

    var sid: String? = null

    val fields: Map<String, Value>

    /** Crash and hang entries keep up to 24 fields here; every other kind
     *  shares [fields]. */
    val wideFields: Map<String, Value>

    init {
        val chosen = clean(fields)
        this.fields = if (kind == Kind.CRASH || kind == Kind.HANG) {
            CrashFields.trim(chosen, MAX_FIELDS)
        } else {
            // Other kinds keep the alphabetically first twelve keys, so with 15 valid keys the
            // last three in sorted order are dropped.
            chosen.entries.sortedBy { it.key }.take(MAX_FIELDS)
                .associate { it.key to it.value }
        }
        wideFields = if (kind == Kind.CRASH || kind == Kind.HANG) {
            // The wide set is trimmed from the full cleaned map, not from the twelve-field cut
            // above.
            CrashFields.trim(clean(fields), 24)
        } else this.fields
    }

    /**
     * For kinds other than crash and hang, wideFields is the same map as fields, so wide=true
     * changes nothing.
     */
    fun eventFields(wide: Boolean = false): Map<String, AppEventValue> = (if (wide) wideFields else fields).mapValues { (_, value) ->
        when (value) {
            is Value.Id -> AppEventValue.Id(value.text)
            is Value.Number -> AppEventValue.Num(value.value)
            is Value.Flag -> AppEventValue.Flag(value.on)
        }
    }

    fun payload(): JSONObject {
        val json = JSONObject()
        json.put("kind", kind.wire)
        json.put("at", atMs)
        eid?.let { json.put("eid", it) }
        sid?.let { json.put("sid", it) }
        // The payload never includes wideFields, and it leaves out the "fields" key when no field
        // survived; eid and sid are likewise left out while null.
        if (fields.isNotEmpty()) {
            val fieldsJson = JSONObject()
            for ((key, value) in fields) {
                when (value) {
                    is Value.Id -> fieldsJson.put(key, value.text)
                    is Value.Number -> fieldsJson.put(key, value.value)
                    is Value.Flag -> fieldsJson.put(key, value.on)
                }
            }
            json.put("fields", fieldsJson)
        }
        return json
    }

    sealed class Value {
        data class Id(val text: String) : Value()
        data class Number(val value: Double) : Value()
        data class Flag(val on: Boolean) : Value()
    }

    /** Closed vocabulary; [wire] is the name written into the payload. */
    enum class Kind(val wire: String) {
        APP_ACTIVE("app.active"),
        APP_BACKGROUND("app.background"),
        SCREEN_APPEAR("screen.appear"),
        SCREEN_LEAVE("screen.leave"),
        ACTION("action"),
        FLOW_STEP("flow.step"),
        PERMISSION("permission"),
        FAULT("fault"),
        CRASH("crash"),
        HANG("hang"),
        DROPPED("journal.dropped"),
    }

    /**
     * eid, sid, pid and wideFields play no part in equality, so two entries differing only there
     * compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is AppAct && other.kind == kind && other.atMs == atMs && other.fields == fields

    override fun hashCode(): Int = 31 * (31 * kind.hashCode() + atMs.hashCode()) + fields.hashCode()

    override fun toString(): String = "AppAct(${kind.wire}, $atMs, $fields)"

    companion object {
        /** Longest field key or identifier value that is kept. */
        const val MAX_IDENTIFIER_LENGTH = 48

        /** Most fields an entry keeps. */
        const val MAX_FIELDS = 12

        /**
         * "flow.step" passes, while "Flow" (uppercase), "" and any 49-character text fail.
         */
        fun isIdentifier(text: String): Boolean =
            text.isNotEmpty() &&
                text.length <= MAX_IDENTIFIER_LENGTH &&
                text.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }

        /** Drops fields whose key is not an identifier and replaces identifier
         *  values that are not one with "invalid". */
        private fun clean(map: Map<String, Value>): Map<String, Value> {
            val clean = mutableMapOf<String, Value>()
            // mutableMapOf keeps insertion order, so the cleaned map iterates in sorted key order.
            for (key in map.keys.sorted()) {
                if (!isIdentifier(key)) continue
                val value = map.getValue(key)
                // Only Id values are checked; Number and Flag values pass unchanged.
                clean[key] = when (value) {
                    is Value.Id -> if (isIdentifier(value.text)) value else Value.Id("invalid")
                    else -> value
                }
            }
            return clean
        }
    }
}
