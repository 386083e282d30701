package glass.relay.bridge.diagnostics

/** One event; optional keys are omitted from [line] when absent. */
data class AppEvent(
    val eid: String,
    val seq: Long,
    val at: Long,
    val sid: String,
    val launch: String,
    val kind: AppEventKind,
    val screen: String? = null,
    val name: String? = null,
    val outcome: AppEventOutcome? = null,
    val ms: Long? = null,
    val fid: String? = null,
    val fields: Map<String, AppEventValue> = emptyMap(),
) {
    /** The content of an event, without its eid, seq, at, sid and launch. */
    data class Draft(
        val kind: AppEventKind,
        val screen: String? = null,
        val name: String? = null,
        val outcome: AppEventOutcome? = null,
        val ms: Long? = null,
        val fid: String? = null,
        val fields: Map<String, AppEventValue> = emptyMap(),
    )

    /** The event as a one-line JSON object in UTF-8, with the field keys sorted. */
    fun line(): ByteArray {
        val s = StringBuilder(256)
        s.append("{\"eid\":"); AppEventJson.string(eid, s)
        s.append(",\"seq\":").append(seq)
        s.append(",\"at\":").append(at)
        s.append(",\"sid\":"); AppEventJson.string(sid, s)
        s.append(",\"launch\":"); AppEventJson.string(launch, s)
        s.append(",\"kind\":"); AppEventJson.string(kind.wire, s)
        /**
         * Absent optional keys are left out rather than written as null.
         */
        screen?.let { s.append(",\"screen\":"); AppEventJson.string(it, s) }
        name?.let { s.append(",\"name\":"); AppEventJson.string(it, s) }
        outcome?.let { s.append(",\"outcome\":"); AppEventJson.string(it.wire, s) }
        ms?.let { s.append(",\"ms\":").append(it) }
        fid?.let { s.append(",\"fid\":"); AppEventJson.string(it, s) }
        /**
         * An empty map writes no "f" key at all, not an empty object.
         */
        if (fields.isNotEmpty()) {
            s.append(",\"f\":{")
            var first = true
            // Sorting makes equal maps give identical bytes whatever their iteration order.
            for (key in fields.keys.sorted()) {
                if (!first) s.append(',')
                first = false
                AppEventJson.string(key, s)
                s.append(':')
                AppEventJson.value(fields.getValue(key), s)
            }
            s.append('}')
        }
        s.append('}')
        /**
         * Non-ASCII characters take two to four bytes, so the array can be longer than the string.
         */
        return s.toString().toByteArray(Charsets.UTF_8)
    }

    /** The first rule this event breaks, or null when it is valid. */
    fun refusal(sentAt: Long, lineBytes: Int): AppEventRefusal? {
        // Checks run in a fixed order and only the first failure is reported.
        if (!AppEventRules.isUUID(eid)) return AppEventRefusal.BadEid
        // Must fit a non-negative Int; 2147483648 is refused.
        if (seq !in 0..Int.MAX_VALUE.toLong()) return AppEventRefusal.BadSeq
        // From 2026-01-01T00:00:00Z up to one day past sentAt
        if (at !in 1767225600000L..(sentAt + 86400000L))
            return AppEventRefusal.BadAt
        if (!AppEventRules.isUUID(sid)) return AppEventRefusal.BadSid
        if (!AppEventRules.isUUID(launch)) return AppEventRefusal.BadLaunch
        screen?.let { if (!AppEventRules.isIdentifier(it)) return AppEventRefusal.BadScreen }
        name?.let { if (!AppEventRules.isIdentifier(it)) return AppEventRefusal.BadName }
        // At most 1000 days
        ms?.let { if (it !in 0..86400000000L) return AppEventRefusal.BadMs }
        fid?.let { if (!AppEventRules.isFrameId(it)) return AppEventRefusal.BadFid }
        // The field limit depends on the event kind.
        if (fields.size > AppEventLimits.maxFields(kind)) return AppEventRefusal.TooManyFields
        for (key in fields.keys) if (!AppEventRules.isFieldKey(key)) return AppEventRefusal.BadFieldKey
        for ((key, value) in fields)
            if (!AppEventRules.isFieldValue(value, kind, key)) return AppEventRefusal.BadFieldValue
        if (kind.requiresScreen && screen == null) return AppEventRefusal.MissingScreen
        if (kind.requiresName && name == null) return AppEventRefusal.MissingName
        // Size is checked last, so an oversized event that breaks another rule reports that rule.
        if (lineBytes > 2048) return AppEventRefusal.EventTooBig
        return null
    }
}
