package glass.relay.bridge.diagnostics

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless validators. Each check returns the first failing rule, so the order of its steps
 * decides which refusal a caller sees.
 */
object AppEventRules {
    // MARK: - value rules

    /// `true` when `text` is identifier-safe: 1–48 chars of [a-z0-9._-]; with `digitRule` (the default),
    /// no run of more than 5 digits. `.`, `_` and `-` do not break a digit run.
    fun isIdentifier(text: String, digitRule: Boolean = true): Boolean {
        if (text.isEmpty() || text.length > 48) return false
        var digits = 0
        for (ch in text) {
            val digit = ch in '0'..'9'
            val keep = ch == '.' || ch == '_' || ch == '-'
            if (!(digit || keep || ch in 'a'..'z')) return false
            // Letters reset the run but separators do not: "a1234-56" counts 6 digits and is
            // refused, while "a12345b6" passes.
            if (digit) digits += 1 else if (!keep) digits = 0
            if (digitRule && digits > 5) return false  // more than 5 consecutive digits
        }
        return true
    }

    // An envelope `os` / `device` value: identifier-safe without the 5-digit rule, but with digit runs
    // capped at 6 (any non-digit breaks a run).
    fun isSystemIdentifier(text: String): Boolean {
        // Here any non-digit ends a run: "1234.5678" passes (runs of 4 and 4), but "v1234567" is
        // refused (run of 7).
        if (!isIdentifier(text, false)) return false
        var digits = 0
        for (ch in text) {
            digits = if (ch in '0'..'9') digits + 1 else 0
            if (digits > 6) return false
        }
        return true
    }

    /**
     * Built as "frame0" to "frame9", plus "own" and "termination".
     */
    private val digitRuleExemptKeys: Set<String> =
        setOf((0..9).map { "frame$it" }, listOf("own", "termination")).flatten().toSet()

    /// The field keys that opt out of the identifier digit rule: `frame0`…`frame9`, `own` and `termination`.
    val frameKeys: Set<String> get() = digitRuleExemptKeys

    val hex32Keys: Set<String> = setOf("uuid")

    // The top-level keys allowed on an event.
    internal val eventKeys: Set<String> =
        setOf("eid", "seq", "at", "sid", "launch", "kind", "screen", "name", "outcome", "ms", "fid", "f")

    // The top-level keys allowed on a batch envelope.
    internal val envelopeKeys: Set<String> =
        setOf("v", "install", "platform", "app", "build", "os", "device", "sent_at", "link", "events")

    // True when the value for `key` on `kind` opts out of the identifier digit rule: a digit-rule-exempt
    // kind and one of [frameKeys]. The value still has to pass its type check.
    fun skipsDigitRule(kind: AppEventKind?, key: String): Boolean =
        kind != null && kind in AppEventKind.digitRuleExempt && key in digitRuleExemptKeys

    // True when, on a digit-rule-exempt kind, the value for `key` must be a 32-char lowercase hex digest
    // (one of [hex32Keys]).
    fun isHex32Field(kind: AppEventKind?, key: String): Boolean =
        kind != null && kind in AppEventKind.digitRuleExempt && key in hex32Keys

    fun isHex32(text: String): Boolean =
        text.length == 32 && text.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Only lowercase hex with dashes at 8, 13, 18 and 23 passes, so uppercase ids are refused.
     */
    fun isUUID(text: String): Boolean {
        if (text.length != 36) return false
        for ((i, ch) in text.withIndex()) {
            val dash = i == 8 || i == 13 || i == 18 || i == 23
            if (dash) { if (ch != '-') return false } else if (!(ch in '0'..'9' || ch in 'a'..'f')) return false
        }
        return true
    }

    // A `f`-map key: short [a-z0-9_] starting with a letter, identifier-safe including the digit rule.
    fun isFieldKey(text: String): Boolean {
        if (text.isEmpty() || text.length > 32 || !(text[0] in 'a'..'z')) return false
        if (!text.all { it in 'a'..'z' || it in '0'..'9' || it == '_' }) return false
        return isIdentifier(text)
    }

    // The `fid` frame-id scheme: 1–64 chars of [A-Za-z0-9_.:-]. Wider than the identifier alphabet, so a
    // frame id may carry digit runs and separators an identifier refuses.
    fun isFrameId(text: String): Boolean {
        if (text.isEmpty() || text.length > 64) return false
        for (ch in text) {
            val ok = ch in '0'..'9' || ch in 'A'..'Z' || ch in 'a'..'z' || ch == '_' || ch == '.' || ch == ':' || ch == '-'
            if (!ok) return false
        }
        return true
    }

    // The envelope `app` version: digits and dots, starting with a digit, at most 16 chars.
    fun isAppVersion(text: String): Boolean {
        if (text.isEmpty() || text.length > 16 || text[0] !in '0'..'9') return false
        return text.all { it in '0'..'9' || it == '.' }
    }

    // The envelope `build`: [0-9a-z.], at most 16 chars. Must not start with '.'.
    fun isBuild(text: String): Boolean {
        if (text.isEmpty() || text.length > 16 || text[0] == '.') return false
        return text.all { it in '0'..'9' || it in 'a'..'z' || it == '.' }
    }

    /**
     * "lh_" followed by exactly 32 lowercase hex chars, 35 in all.
     */
    fun isLinkHash(text: String): Boolean =
        text.length == 35 && text.startsWith("lh_") && text.drop(3).all { it in '0'..'9' || it in 'a'..'f' }

    // An `f`-map value already parsed into an [AppEventValue]: a flag, a number within ±1e12, or an
    // identifier (digit rule gated by [skipsDigitRule]). On a hex32 field only a 32-hex digest id passes.
    internal fun isFieldValue(value: AppEventValue, kind: AppEventKind?, key: String): Boolean {
        // Checked first, so on a hex32 field a flag or a number is refused even though other
        // fields accept them.
        if (isHex32Field(kind, key)) return value is AppEventValue.Id && isHex32(value.raw)
        return when (value) {
            is AppEventValue.Id -> isIdentifier(value.raw, digitRule = !skipsDigitRule(kind, key))
            is AppEventValue.Whole -> kotlin.math.abs(value.value.toDouble()) <= 1e12
            is AppEventValue.Num -> kotlin.math.abs(value.value) <= Double.MAX_VALUE && kotlin.math.abs(value.value) <= 1e12
            is AppEventValue.Flag -> true
        }
    }

    // Missing or JSON `null`.
    internal fun isAbsent(v: Any?): Boolean = v == null || v == JSONObject.NULL

    // A whole-number value as a Long; null for strings, booleans, null, and non-whole or out-of-range numbers.
    internal fun integer(v: Any?): Long? = when (v) {
        is Boolean -> null
        is Int, is Long, is Short, is Byte -> (v as Number).toLong()
        is BigInteger -> if (v.bitLength() <= 62) v.toLong() else null
        is BigDecimal -> wholeSafe(v.toDouble())
        is Double, is Float -> wholeSafe((v as Number).toDouble())
        else -> null
    }

    // A finite, whole-valued Double within ±(2^53 − 1) as a Long, or null.
    private fun wholeSafe(d: Double): Long? =
        if (kotlin.math.abs(d) <= Double.MAX_VALUE && d == Math.rint(d) && kotlin.math.abs(d) <= 9.007199254740991e15)
            /**
             * Example: 3.0 gives 3, while 3.5, NaN and 1e16 give null. The 2^53 − 1 bound keeps
             * the Long conversion exact.
             */
            d.toLong() else null

    // A numeric value as a Double, else null.
    private fun number(v: Any?): Double? = when (v) {
        is Boolean -> null  // a Boolean is not a number
        is Number -> v.toDouble()
        else -> null
    }

    // The UTF-8 byte length of a JSON value's serialized form — the basis for the per-event and
    // whole-batch caps.
    internal fun byteCount(value: Any): Int = value.toString().toByteArray(Charsets.UTF_8).size

    // One raw `f`-map value: a boolean, a finite number within ±1e12, or an identifier-safe string; on a
    // hex32 field, only a 32-hex digest string. `kind`/`key` gate the digit rule (see [skipsDigitRule]).
    private fun isFieldValue(v: Any?, kind: AppEventKind?, key: String): Boolean {
        if (isHex32Field(kind, key)) return (v as? String)?.let(::isHex32) ?: false
        if (v is Boolean) return true
        // The MAX_VALUE comparison is false for NaN and for infinities, so both are refused.
        number(v)?.let { return kotlin.math.abs(it) <= Double.MAX_VALUE && kotlin.math.abs(it) <= 1e12 }
        (v as? String)?.let { return isIdentifier(it, digitRule = !skipsDigitRule(kind, key)) }
        return false
    }

    // MARK: - event validation

    /// The per-event shape + size checks, in order. Returns the refusal, or null when acceptable.
    fun check(event: Any?, sentAt: Long): AppEventRefusal? {
        // The first failing step decides the refusal, and later steps may rely on earlier ones
        // having passed.
        val ev = event as? JSONObject ?: return AppEventRefusal.NotObject
        // Runs before any value check, so an extra key is reported ahead of a malformed known
        // field.
        for (k in ev.keys()) if (k !in eventKeys) return AppEventRefusal.UnknownKey

        if (ev.opt("eid") !is String || !isUUID(ev.opt("eid") as String)) return AppEventRefusal.BadEid
        // integer() accepts whole doubles, so 5.0 passes as 5. The range is 0 through
        // Int.MAX_VALUE.
        val seq = integer(ev.opt("seq")); if (seq == null || seq < 0 || seq > Int.MAX_VALUE.toLong()) return AppEventRefusal.BadSeq
        val at = integer(ev.opt("at"))
        // 1767225600000 is 2026-01-01 UTC in epoch ms; `at` may run at most one day past `sentAt`.
        if (at == null || at < 1767225600000L || at > sentAt + 86400000L) return AppEventRefusal.BadAt
        if (ev.opt("sid") !is String || !isUUID(ev.opt("sid") as String)) return AppEventRefusal.BadSid
        if (ev.opt("launch") !is String || !isUUID(ev.opt("launch") as String)) return AppEventRefusal.BadLaunch
        // A missing or non-string kind passes null to of(), which is refused here as UnknownKind.
        val kind = AppEventKind.of(ev.opt("kind") as? String) ?: return AppEventRefusal.UnknownKind

        if (!isAbsent(ev.opt("screen")) && (ev.opt("screen") !is String || !isIdentifier(ev.opt("screen") as String))) return AppEventRefusal.BadScreen
        if (!isAbsent(ev.opt("name")) && (ev.opt("name") !is String || !isIdentifier(ev.opt("name") as String))) return AppEventRefusal.BadName
        if (!isAbsent(ev.opt("outcome")) && (ev.opt("outcome") !is String || AppEventOutcome.of(ev.opt("outcome") as String) == null)) return AppEventRefusal.BadOutcome
        if (!isAbsent(ev.opt("ms"))) { val ms = integer(ev.opt("ms")); if (ms == null || ms < 0 || ms > 86400000000L) return AppEventRefusal.BadMs }
        // fid: the wider frame-id scheme — not an identifier; may carry digit runs (see isFrameId).
        if (!isAbsent(ev.opt("fid")) && (ev.opt("fid") !is String || !isFrameId(ev.opt("fid") as String))) return AppEventRefusal.BadFid

        if (!isAbsent(ev.opt("f"))) {
            val f = ev.opt("f") as? JSONObject ?: return AppEventRefusal.BadFields
            // The count is checked before keys and values, so an oversized map reports
            // TooManyFields even when it also has bad keys.
            if (f.length() > AppEventLimits.maxFields(kind)) return AppEventRefusal.TooManyFields
            for (k in f.keys()) if (!isFieldKey(k)) return AppEventRefusal.BadFieldKey
            for (k in f.keys()) if (!isFieldValue(f.opt(k), kind, k)) return AppEventRefusal.BadFieldValue
        }

        // Required presence by kind, after the field checks so a malformed field is reported as the field
        // error rather than the presence error.
        if (kind.requiresScreen && isAbsent(ev.opt("screen"))) return AppEventRefusal.MissingScreen
        if (kind.requiresName && isAbsent(ev.opt("name"))) return AppEventRefusal.MissingName

        // The whole-event byte cap, last (needs the serialized size). Measured in UTF-8 bytes — see [byteCount].
        if (byteCount(ev) > 2048) return AppEventRefusal.EventTooBig
        return null
    }

    // MARK: - envelope validation

    /// The envelope shape + batch-size checks, the `X-Relay-Install` echo (header name matched
    /// case-insensitively), then the top-level unknown-key guard. Returns the refusal, or null when acceptable.
    fun check(batch: Any?, headers: Map<String, String>): AppEventBatchRefusal? {
        val env = batch as? JSONObject ?: return AppEventBatchRefusal.BadJson
        // 1.0 also passes, because integer() turns whole doubles into Longs.
        if (integer(env.opt("v")) != 1L) return AppEventBatchRefusal.BadVersion

        val install = env.opt("install")
        if (install !is String || !isUUID(install)) return AppEventBatchRefusal.BadInstall
        // Takes the first header whose name matches. A missing header gives null, which never
        // equals a string, so it fails as InstallMismatch.
        val header = headers.entries.firstOrNull { (name, _) -> name.lowercase() == "x-relay-install" }?.value
        // The value comparison is exact and case-sensitive. install has already passed as
        // lowercase, so the header must be lowercase too.
        if (install != header) return AppEventBatchRefusal.InstallMismatch

        // The envelope strings: platform, app version, build, os and device.
        if (AppEventPlatform.of(env.opt("platform") as? String) == null) return AppEventBatchRefusal.BadPlatform
        if (env.opt("app") !is String || !isAppVersion(env.opt("app") as String)) return AppEventBatchRefusal.BadApp
        if (env.opt("build") !is String || !isBuild(env.opt("build") as String)) return AppEventBatchRefusal.BadBuild
        // os/device: identifier-safe, with digit runs capped at 6 (see isSystemIdentifier).
        if (env.opt("os") !is String || !isSystemIdentifier(env.opt("os") as String)) return AppEventBatchRefusal.BadOs
        if (env.opt("device") !is String || !isSystemIdentifier(env.opt("device") as String)) return AppEventBatchRefusal.BadDevice

        // The events themselves are not checked here; pass this sentAt to refusals() so each
        // event's `at` is checked against it.
        val sentAt = integer(env.opt("sent_at")); if (sentAt == null || sentAt < 0) return AppEventBatchRefusal.BadSentAt
        if (!isAbsent(env.opt("link"))) { if (env.opt("link") !is String || !isLinkHash(env.opt("link") as String)) return AppEventBatchRefusal.BadLink }

        val events = env.opt("events") as? JSONArray
        // A missing or non-array `events` is refused the same way as an empty one.
        if (events == null || events.length() == 0) return AppEventBatchRefusal.NoEvents
        if (events.length() > 200) return AppEventBatchRefusal.TooManyEvents
        // Measured on the whole serialized envelope in UTF-8 bytes, events included.
        if (byteCount(env) > 262144) return AppEventBatchRefusal.TooBig

        // Unlike the event check, unknown keys are tested last, so a bad known field is reported
        // before an extra key.
        for (k in env.keys()) if (k !in envelopeKeys) return AppEventBatchRefusal.UnknownKey
        return null
    }

    // MARK: - per-event refusal map

    /// The per-event result for a parsed batch: for each `events[]` index that fails [check], the index and
    /// its refusal; accepted indices are omitted.
    fun refusals(events: JSONArray, sentAt: Long): List<Pair<Int, AppEventRefusal>> =
        (0 until events.length()).mapNotNull { i -> check(events.opt(i), sentAt)?.let { i to it } }
}
