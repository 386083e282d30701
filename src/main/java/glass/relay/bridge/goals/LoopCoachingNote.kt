package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** A one-line coaching note filed against a skill. [seenAt] is optional; a note without it comes out unread. */
data class LoopCoachingNote(
    val id: String,
    val source: Source,
    val call: String?,
    val happenedAt: Long?,
    val skill: String?,
    val measures: List<LoopMeasure>,
    val note: String,
    val seenAt: Long?,
) {
    enum class Source(val wire: String) {
        Call("call"), Glasses("glasses"), Unknown("unknown");

        companion object {
            /** `call`/`glasses`. Anything unrecognised is [Unknown] rather than being coerced to a default. */
            fun of(raw: String): Source = entries.firstOrNull { it.wire == raw } ?: Unknown
        }
    }

    /** The day this note happened, formatted by [LoopFormat] for [locale], or null when it carries no time. */
    fun day(zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String? {
        val at = happenedAt ?: return null
        // The instant is placed in the given zone first, so the same note can fall on different
        // days in different zones.
        return LoopFormat.day(Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString(), locale)
    }

    companion object {
        /**
         * A missing or unreadable note throws Unreadable("note"). When no source word is read, the
         * source falls back to Call. Every other field may be absent.
         */
        fun decode(o: JSONObject): LoopCoachingNote = LoopCoachingNote(
            id = loopID(o, "id"),
            note = loopText(o, "note") ?: throw Unreadable("note"),
            source = loopWordOf(o, "source", Source::of) ?: Source.Call,
            call = loopText(o, "call"),
            happenedAt = loopTime(o, "happened_at"),
            skill = loopText(o, "skill"),
            measures = measures(o.opt("measures")),
            seenAt = loopTime(o, "seen_at"),
        )

        /**
         * Measures may arrive as a JSON array or as a string holding one. A blank or unparseable
         * string gives an empty list.
         */
        private fun measures(v: Any?): List<LoopMeasure> {
            val arr = when (v) {
                is JSONArray -> v
                is String -> v.trim().ifEmpty { null }
                    ?.let { runCatching { JSONArray(it) }.getOrNull() }
                else -> null
            } ?: return emptyList()
            val out = mutableListOf<LoopMeasure>()
            for (i in 0 until arr.length()) {
                val element = arr.opt(i)
                // Non-object elements and measures that fail to decode are dropped one at a time,
                // so one bad measure never fails the note.
                if (element is JSONObject) runCatching { LoopMeasure.decode(element) }.getOrNull()?.let(out::add)
            }
            return out
        }
    }
}
