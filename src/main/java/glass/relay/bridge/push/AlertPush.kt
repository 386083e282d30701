package glass.relay.bridge.push

import glass.relay.bridge.calls.ScreenAlert
import glass.relay.bridge.goals.LoopDate
import glass.relay.bridge.live.NotifyFrame

/**
 * The push receiver, kept pure: which screen the phone opens for a received alert, and whether
 * the alert is presented while the app is in front.
 */
object AlertPush {

    /** Data key a push carries its destination under. Values are [Kind]'s wire strings. */
    const val KIND_KEY = "kind"

    /** Data key for the id the alert is about. */
    const val ID_KEY = "id"

    /** Data key for the loop date a [Kind.LOOP] alert is about. */
    const val DATE_KEY = "date"

    /** Identifier prefix of a reminder alert. */
    const val REMINDER_PREFIX = "relay.reminder."

    /** Loop id prefix of a teardown card. */
    const val CARD_PREFIX = "card_"

    /** Loop id prefix of a weekly review; the rest is the week's date. */
    const val REVIEW_PREFIX = "rev_"

    /** Loop id prefix of a scores reveal; the rest is the day's date. */
    const val SCORES_PREFIX = "sc_"

    /** Loop id prefix of a bottleneck alert. */
    const val BOTTLENECK_PREFIX = "bn_"

    /** What an alert is about, by the name the push carries. */
    enum class Kind(val wire: String) {
        // Cards that remind.
        ROUTINE("routine"), REMINDER("reminder"),

        // Cards that open straight on what they are about.
        FINANCE("finance"), LOOP("loop"), CARD("card"),
    }

    /** Where the phone opens for an alert. */
    sealed class Route {
        data object None : Route()
        data object Notes : Route()

        /** [call] is the row [glass.relay.bridge.calls.ScreenAlert.Kind] picks for the alert's id,
         *  or null. */
        data class People(val call: String?) : Route()

        /** [checkInFor] is the loop date the check-in is for, or null for none. */
        data class Progress(val checkInFor: String?) : Route()

        data class ScoresReveal(val day: String) : Route()
        data class WeeklyReview(val week: String?) : Route()
        data class TeardownCard(val id: String) : Route()
        data class Card(val id: String) : Route()
        data object Finance : Route()
    }

    /**
     * Where this alert goes when opened; [Route.None] when it was not opened.
     */
    fun route(identifier: String, kind: String?, date: String? = null, id: String? = null, opened: Boolean): Route {
        // An unopened alert goes nowhere, whatever its kind or identifier.
        if (!opened) return Route.None
        if (kind == Kind.FINANCE.wire) return Route.Finance
        // An id that fails NotifyFrame.isCardId after trimming becomes an empty id, never null.
        if (kind == Kind.CARD.wire) return Route.Card(id?.trim().orEmpty().takeIf(NotifyFrame::isCardId).orEmpty())
        // This runs before the loop checks, so a kind ScreenAlert.Kind recognises opens People
        // whatever its id.
        ScreenAlert.Kind.of(kind)?.let { return Route.People(it.row(id)) }
        if (kind == Kind.LOOP.wire) {
            val alert = id?.trim().orEmpty()
            // Each prefix needs something after it: a bare "card_" falls through and opens
            // progress for the date key.
            if (alert.startsWith(CARD_PREFIX) && alert.length > CARD_PREFIX.length) return Route.TeardownCard(alert)
            if (alert.startsWith(REVIEW_PREFIX) && alert.length > REVIEW_PREFIX.length) {
                // The review still opens when the rest does not normalise, with a null week.
                return Route.WeeklyReview(LoopDate.normalised(alert.removePrefix(REVIEW_PREFIX)))
            }
            if (alert.startsWith(BOTTLENECK_PREFIX) && alert.length > BOTTLENECK_PREFIX.length) {
                // A bottleneck opens progress without a check-in.
                return Route.Progress(null)
            }
            // Unlike the other prefixes, a bare "sc_" also enters here. A rest that does not
            // normalise opens progress without a check-in.
            if (alert.startsWith(SCORES_PREFIX)) {
                val day = LoopDate.normalised(alert.removePrefix(SCORES_PREFIX))
                if (day == null) return Route.Progress(null)
                return Route.ScoresReveal(day)
            }
            // A loop id with no known prefix, or no id, opens the check-in for the push's date
            // key, or none if it does not normalise.
            return Route.Progress(LoopDate.normalised(date))
        }
        // Routines are checked last, so an identifier such as "relay.reminder.x" with kind "loop"
        // opens progress, not notes.
        if (routine(identifier, kind)) return Route.Notes
        return Route.None
    }

    /**
     * Whether this alert is presented while the app is in the foreground: the open-link alert,
     * reminders and routines, finance and loop alerts, and any alert [ScreenAlert.Kind] knows.
     */
    fun presentsInForeground(identifier: String, kind: String?): Boolean =
        identifier == "relay.open.link" || routine(identifier, kind)
            || kind == Kind.FINANCE.wire
            || kind == Kind.LOOP.wire
            || ScreenAlert.Kind.of(kind) != null

    /**
     * The identifier prefix alone is enough; the kind is not consulted then.
     */
    private fun routine(identifier: String, kind: String?): Boolean =
        identifier.startsWith(REMINDER_PREFIX) ||
            kind == Kind.ROUTINE.wire ||
            kind == Kind.REMINDER.wire
}
