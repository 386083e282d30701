package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.json.JSONObject

/**
 * A request the assistant heard, awaiting the wearer's decision. `quote` is the verbatim line,
 * when there is one.
 */
public data class LoopHeard(
    val id: String,
    /** Epoch milliseconds, or null when absent. */
    val saidAt: Long?,
    val quote: String?,
    val speaker: LoopSpeaker,
    val kind: LoopHeardKind,
    val what: String,
    val urgent: Boolean,
    val state: LoopHeardState,
    val reason: String?,
    val result: String?,
    val job: String?,
) {
    /** Whether this row offers a dismiss: only in the `New`, `Handed` and `Kept` states. */
    public val offersDismiss: Boolean
        get() = when (state) {
            // No else branch: a state added to the enum fails compilation here until it is
            // classified.
            LoopHeardState.New, LoopHeardState.Handed, LoopHeardState.Kept -> true
            LoopHeardState.Done, LoopHeardState.Dismissed, LoopHeardState.Unknown -> false
        }

    /** The speaker's name when the speaker is a role, otherwise null. */
    public val attribution: String?
        get() = (speaker as? LoopSpeaker.Role)?.name

    /** The quote in curly quotes with the attribution appended; null when there is no quote or it only repeats `what`. */
    public val quoteLine: String?
        get() {
            val quote = quote ?: return null
            // Decode fills `what` from the quote when `what` is missing, so the quote would
            // otherwise repeat it.
            if (quote == what) return null
            val line = "\u201c$quote\u201d"
            return attribution?.let { "$line \u2014 $it" } ?: line
        }

    /** The short localized time of `saidAt`, or null when it is absent. */
    public fun clock(zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String? {
        val at = saidAt ?: return null
        // SHORT follows the locale: 14:05 in UK English, 2:05 PM in US English.
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).withZone(zone)
            .format(Instant.ofEpochMilli(at))
    }

    public companion object {
        /** The bridge's Heard-request wire rows; a row with neither a quote nor a `what` throws. */
        public fun decode(o: JSONObject): LoopHeard {
            val id = o.loopID("id")
            val quote = o.loopText("quote")
            val what = o.loopText("what") ?: quote ?: throw Unreadable("what")
            // Only a row missing both `what` and quote throws; a null kind or state becomes
            // Unknown rather than failing the row.
            return LoopHeard(
                id = id, saidAt = o.loopTime("said_at"), quote = quote,
                speaker = LoopSpeaker.of(o.loopText("speaker")),
                kind = o.loopWordOf("kind", LoopHeardKind::of) ?: LoopHeardKind.Unknown,
                what = what, urgent = o.loopFlag("urgent"),
                state = o.loopWordOf("state", LoopHeardState::of) ?: LoopHeardState.Unknown,
                reason = o.loopText("reason"), result = o.loopText("result"),
                job = o.loopText("job"),
            )
        }
    }
}
