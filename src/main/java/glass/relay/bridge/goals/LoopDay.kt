package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** One day on the wire.
 *
 *  Every field but [date] is optional: a field the wire did not carry is null, not a blank
 *  standing in for an answer that was never given. The id is the date.
 *
 *  A number and the word said against it are shown together or not at all (see [shownEnergy]
 *  and [shownSleep]). */
data class LoopDay(
    /** The day this record is kept under; empty when the wire carried none, see [dated]. */
    val date: String,
    val priority: String? = null,
    val outcome: LoopOutcome? = null,
    /** The energy as it was given; [shownEnergy] checks it against [LoopWire.ENERGY_SCALE]. */
    val energy: Int? = null,
    /** The word said against [energy]; [LoopNumberLabel.Said] when the wire gave a number
     *  without one, null when there is no number. */
    val energyLabel: LoopNumberLabel? = null,
    val blocker: String? = null,

    /** Sleep in whole minutes, as it was given; [shownSleep] checks it against
     *  [LoopWire.SLEEP_RANGE]. */
    val sleepMinutes: Int? = null,
    /** The word said against [sleepMinutes], as the wire carried it. */
    val sleepLabel: LoopNumberLabel? = null,

    /** The id of the change held on this day, absent when no change was ever put to the day. */
    val adjustment: String? = null,
    val adjustmentReason: String? = null,
    /** Whether a decision on the held change was on the wire. */
    val adjustmentDecided: Boolean = false,
    val floorsNote: String? = null,
    val checkinAt: Long? = null,
) {
    /** Whether the day carries a check-in time. */
    val hasCheckIn: Boolean get() = checkinAt != null

    /** A reference to the change held on this day, null on a day with no change held. */
    val adjustmentRef: LoopAdjustmentRef? get() = adjustment?.let { LoopAdjustmentRef(date, it) }

    /** Whether the day carries nothing to show. */
    val isEmpty: Boolean
        get() = priority == null && outcome == null && energy == null && blocker == null
            && sleepMinutes == null && adjustment == null && floorsNote == null && checkinAt == null

    /** The energy as the chip shows it: the number, and the word that was said against it, bound
     *  together or not shown at all. A number off the scale, or a word that is missing or
     *  [LoopNumberLabel.Unknown], shows nothing. */
    val shownEnergy: Pair<Int, LoopNumberLabel>?
        get() = energy?.takeIf { it in LoopWire.ENERGY_SCALE }
            ?.let { n -> (energyLabel?.takeIf { it != LoopNumberLabel.Unknown } ?: return null).let { n to it } }

    /** The sleep as the chip shows it: the minutes, and the word that was said against them,
     *  bound together or not shown at all, by the same rule as [shownEnergy]. */
    val shownSleep: Pair<Int, LoopNumberLabel>?
        get() = sleepMinutes?.takeIf { it in LoopWire.SLEEP_RANGE }
            ?.let { m -> (sleepLabel?.takeIf { it != LoopNumberLabel.Unknown } ?: return null).let { m to it } }

    /** This day under [fallback] when it came with an empty date, otherwise unchanged. */
    internal fun dated(fallback: String): LoopDay =
        if (date.isEmpty()) copy(date = fallback) else this

    companion object {
        /**
         * Throws Unreadable on a field of the wrong type. The date may come back empty, so callers
         * pass the result through dated().
         */
        fun decode(o: JSONObject): LoopDay {
            // Read before the record is built because energyLabel depends on whether a number
            // came.
            val energyRaw = o.loopNumber("energy")
            // Read even when there is no number, so a label that is not a string fails the whole
            // day.
            val energyWord = o.loopWord("energy_label") { LoopNumberLabel.of(it) }
            // Read only so that a malformed value is rejected; the values are not kept.
            o.loopTime("priority_at")
            o.loopWord("priority_by") { it }
            // The mapper keeps the string as it is; the call is there for the type check.
            o.loopWord("checkin_by") { it }
            return LoopDay(
                date = o.loopText("date").orEmpty(), // an empty date is filled in by dated()
                priority = o.loopText("priority"),
                outcome = o.loopWord("outcome") { LoopOutcome.of(it) },
                energy = energyRaw,
                energyLabel = when {
                    // A word sent with no energy number is dropped, so the label is never set
                    // without a number to go with it.
                    energyRaw == null -> null
                    // An empty word reads as absent, so a number with an empty label also falls
                    // through to Said. Sleep has no such default: sleep minutes without a word
                    // keep a null label, and shownSleep shows nothing.
                    energyWord != null -> energyWord
                    else -> LoopNumberLabel.Said
                },
                blocker = o.loopText("blocker"),

                sleepMinutes = o.loopNumber("sleep_minutes"),
                sleepLabel = o.loopWord("sleep_label") { LoopNumberLabel.of(it) },
                adjustment = o.loopText("adjustment"),
                adjustmentReason = o.loopText("adjustment_reason"),
                // Only whether a decision is present is kept, not the decision itself.
                adjustmentDecided = o.loopWord("adjustment_decision") { it } != null,
                floorsNote = o.loopText("floors_note"),
                checkinAt = o.loopTime("checkin_at"),
            )
        }

        /** The word under [key] mapped through [of]; null when absent or empty, and
         *  [Unreadable] when the value is not a string. */
        private fun <T> JSONObject.loopWord(key: String, of: (String) -> T): T? {
            val raw = present(key) ?: return null
            // A number or other non-string is rejected, not converted to text.
            if (raw !is String) throw Unreadable(key)
            // An empty string counts as absent, so of never sees an empty word.
            if (raw.isEmpty()) return null
            return of(raw)
        }
    }
}
