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

/** Crash and hang records may carry the wide field ceiling; every other kind the base one. */
internal fun AppEventLimits.maxFields(kind: AppEventKind?): Int =
    if (kind == AppEventKind.Crash || kind == AppEventKind.Hang) MAX_FIELDS_WIDE else MAX_FIELDS

/**
 * Rebuilds a stored record of [kind] with its [fields] into a draft: the kind's own fields move to screen,
 * name, outcome and ms, and the rest is filtered by the field rules.
 *
 * Null means the kind is unknown or not handled, or the record lacks a part the kind needs.
 */
fun journalDraft(kind: String, fields: Map<String, AppEventValue>): AppEvent.Draft? = journalDraft(kind, fields, false)

/**
 * [wide] only picks the CrashFields limit, and only for kinds where CrashFields.mayBeWide holds.
 */
internal fun journalDraft(kind: String, fields: Map<String, AppEventValue>, wide: Boolean): AppEvent.Draft? {
    // An unknown kind gives no draft.
    val eventKind = AppEventKind.of(kind) ?: return null
    // This works on a copy. Keys a kind consumes are removed, so they do not reappear as plain
    // fields.
    val remaining = fields.toMutableMap()
    val screen: String?
    val name: String?
    val outcome: String?
    val ms: Long?
    when (eventKind) {
        AppEventKind.ScreenAppear -> {
            // A missing or non-identifier screen leaves screen null here rather than failing.
            screen = remaining.takeId("screen"); name = null; outcome = null; ms = null
        }
        AppEventKind.ScreenLeave -> {
            // Seconds become milliseconds, so 2.5 gives 2500.
            screen = remaining.takeId("screen"); name = null; outcome = null; ms = remaining.takeMs("seconds")
        }
        AppEventKind.Action -> {
            screen = null; name = remaining.takeId("action"); outcome = remaining.takeId("outcome"); ms = null
        }
        AppEventKind.FlowStep -> {
            screen = null
            val flow = remaining.takeId("flow")
            val step = remaining.takeId("step")
            // A flow step needs both parts, since its name is built from them.
            if (flow == null || step == null) return null
            // Joined as "flow.step" and shortened by fit when the result exceeds 48 characters.
            name = fit("$flow.$step")
            outcome = remaining.takeId("outcome")
            ms = remaining.takeMs("seconds")
        }
        AppEventKind.Fault -> {
            screen = null
            val area = remaining.takeId("area")
            val fault = remaining.takeId("fault")
            if (area == null || fault == null) return null
            name = fit("$area.$fault")
            outcome = null
            ms = null
            // A count value moves to the key "n".
            remaining.remove("count")?.let { remaining["n"] = it }
        }
        AppEventKind.Permission -> {
            screen = null
            name = remaining.takeId("permission")
            outcome = null
            ms = null
            // A granted value that is not a Flag is removed and dropped.
            val granted = remaining.remove("granted") as? AppEventValue.Flag
            if (granted != null) {
                remaining["answer"] = AppEventValue.Id(if (granted.on) "granted" else "denied")
            }
        }
        AppEventKind.JournalDropped -> {
            screen = null; name = "full"; outcome = null; ms = null
            remaining.remove("count")?.let { remaining["n"] = it }
        }
        AppEventKind.Hang -> {
            screen = null; name = null; outcome = null
            // Seconds is read without being removed, so it also stays among the fields. 1.5 gives
            // 1500. Negative or NaN gives null ms.
            ms = when (val seconds = remaining["seconds"]) {
                is AppEventValue.Num ->
                    if (seconds.value.isFinite() && seconds.value >= 0) Math.round(seconds.value * 1000) else null
                is AppEventValue.Whole -> if (seconds.value >= 0L) seconds.value * 1000 else null
                else -> null
            }
        }
        // These kinds keep all their data in the remaining fields.
        AppEventKind.Crash, AppEventKind.AppActive, AppEventKind.AppBackground -> {
            screen = null; name = null; outcome = null; ms = null
        }
        else -> return null
    }
    // An outcome outside the known set stays as a field.
    val typedOutcome = if (outcome != null) AppEventOutcome.of(outcome) else null
    // The outcome key was removed earlier, so this write cannot collide with an existing value.
    if (typedOutcome == null && outcome != null) remaining["outcome"] = AppEventValue.Id(outcome)
    // Keep only fields whose key and value pass the rules; an invalid identifier value becomes "invalid".
    val openField = CrashFields.mayBeWide(eventKind)
    val keep = buildMap<String, AppEventValue> {
        for ((key, value) in remaining) {
            if (!AppEventRules.isFieldKey(key)) continue
            // A hex32 field that fails its check is dropped entirely rather than turned into
            // "invalid".
            if (AppEventRules.isHex32Field(eventKind, key)) {
                if (value is AppEventValue.Id && AppEventRules.isHex32(value.raw)) put(key, value)
                continue
            }
            when (value) {
                is AppEventValue.Id -> put(
                    key,
                    if (AppEventRules.isIdentifier(value.raw, !AppEventRules.skipsDigitRule(eventKind, key))) value
                    else AppEventValue.Id("invalid"),
                )
                is AppEventValue.Whole, is AppEventValue.Num ->
                    if (AppEventRules.isFieldValue(value, eventKind, key)) put(key, value)
                is AppEventValue.Flag -> put(key, value)
            }
        }
    }
    // An invalid screen or name becomes "invalid" rather than null, so the draft still carries it.
    return AppEvent.Draft(
        kind = eventKind,
        screen = screen?.let { if (AppEventRules.isIdentifier(it)) it else "invalid" },
        name = name?.let { if (AppEventRules.isIdentifier(it)) it else "invalid" },
        outcome = typedOutcome,
        ms = ms,
        fields = if (openField) CrashFields.trim(keep, CrashFields.limit(wide)) else keep,
    )
}

private fun MutableMap<String, AppEventValue>.takeId(key: String): String? =
    (remove(key) as? AppEventValue.Id)?.raw

/**
 * The key is always removed. A negative, NaN or non-numeric value yields null. Whole 3 gives 3000.
 */
private fun MutableMap<String, AppEventValue>.takeMs(key: String): Long? = when (val value = remove(key)) {
    is AppEventValue.Num ->
        if (value.value.isFinite() && value.value >= 0) Math.round(value.value * 1000) else null
    is AppEventValue.Whole -> if (value.value >= 0L) value.value * 1000 else null
    else -> null
}

/**
 * Shortens a name to [AppEventLimits.MAX_IDENTIFIER] characters. When the cut holds a dot past its first
 * character, the trailing partial component after the last dot is dropped as well.
 */
fun fit(text: String): String {
    if (text.length <= AppEventLimits.MAX_IDENTIFIER) return text
    // Example: a 52-character "checkout." plus a 43-character step is cut to 48 characters, then
    // back to "checkout".
    var cut = text.take(AppEventLimits.MAX_IDENTIFIER)
    val dot = cut.lastIndexOf('.')
    // The part after the last dot is dropped even when complete. A dot at index 0, or no dot,
    // keeps the hard cut.
    if (dot > 0) {
        cut = cut.substring(0, dot)
    }
    return cut
}
