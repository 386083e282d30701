package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** One hard thing for the week: a title and/or a move, its evidence and its status. */
data class LoopHardThing(
    val date: String?,
    val title: String?,
    val move: String?,
    val evidence: List<String>,
    val waitingSince: String?,
    val status: Status,
) {
    /** The move, else the title, else a dash. */
    val what: String get() = move ?: title ?: "—"

    companion object {
        /**
         * Throws Unreadable when both title and move are absent.
         */
        internal fun decode(o: JSONObject): LoopHardThing {
            val title = o.loopText("title")
            val move = o.loopText("move")
            // A card needs at least a title or a move.
            if (title == null && move == null) throw Unreadable("title")
            return LoopHardThing(
                date = LoopDate.normalised(o.loopText("date")),
                title = title,
                move = move,
                evidence = facts(o.present("evidence")),
                // Only the date part of the timestamp is kept.
                waitingSince = o.loopText("waiting_since")?.take(10)?.let(LoopDate::normalised),
                status = Status.of(o.loopText("status")),
            )
        }
    }

    /**
     * The outcome of the hard thing. A missing status reads as [Open]; a value this build
     * does not name reads as [Unknown].
     */
    enum class Status(val wire: String) {
        /**
         * These wire strings are the exact values the status field is matched against, so renaming
         * one changes how stored data reads.
         */
        Open("open"),
        Done("done"),
        Dodged("dodged"),
        NotAvoidance("not_avoidance"),
        /** A value this build does not name. */
        Unknown("unknown") ;

        companion object {
            fun of(raw: String?): Status =
                if (raw == null) Open
                else entries.firstOrNull { it.wire == raw && it != Unknown } ?: Unknown
        }
    }
}
