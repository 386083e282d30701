package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * A scene move as the watch reads it.
 */
data class LoopTodayMove(
    val id: String,
    val kind: Kind,
    val text: String?,
    val done: Boolean,
) {
    /**
     * Which kind of mark one tap on this move makes.
     *
     * The wire carries two kinds of mark (`hard_thing`, `move`); every other kind,
     * including [Kind.Checkin], marks nothing and gives `null`.
     */
    val target: String?
        get() = when (kind) {
            // These strings match the wire values of the same kinds.
            Kind.HardThing -> "hard_thing"
            Kind.Move -> "move"
            else -> null
        }

    /** True when a tap marks the move: it is not done yet and has a [target]. */
    val marksByTap: Boolean get() = !done && target != null

    /** True when this row is an open check-in: a tap opens the check-in, it marks nothing. */
    val opensCheckIn: Boolean get() = !done && kind == Kind.Checkin

    /** The kinds of row the source emits. */
    enum class Kind(val wire: String) {
        HardThing("hard_thing"), Move("move"), Checkin("checkin"), Unknown("unknown");

        companion object {
            /**
             * The match is exact and case-sensitive. Null or any unlisted value falls to Unknown.
             */
            fun of(raw: String?): Kind = entries.firstOrNull { it.wire == raw && it != Unknown } ?: Unknown
        }
    }

    companion object {
        /**
         * Unknown `kind` values decode to [Kind.Unknown]; a check-in keeps no text; a
         * missing id, or missing text on any other kind, makes the move unreadable.
         * A `done` that is absent or not a boolean reads as false.
         */
        @Throws(Unreadable::class)
        internal fun decode(obj: JSONObject): LoopTodayMove {
            // The id is checked first, so a move missing both fields reports the id.
            val id = obj.loopText("id") ?: throw Unreadable("id")
            val kind = Kind.of(obj.loopText("kind"))
            // A check-in's text is dropped even when the object has one.
            val text = if (kind == Kind.Checkin) null else {
                obj.loopText("text") ?: throw Unreadable("text")
            }
            return LoopTodayMove(
                id = id,
                kind = kind,
                text = text,
                done = (obj.present("done") as? Boolean) ?: false,
            )
        }
    }
}
