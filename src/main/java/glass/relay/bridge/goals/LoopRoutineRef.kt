package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject
import java.util.Locale

/**
 * A routine as the shell sees it.
 */
data class LoopRoutineRef(
    val id: String,
    val name: String,
    val `when`: String,
    /** The cron the routine runs on, if any. */
    val schedule: String?,
    val adopted: Boolean,
    val enabled: Boolean,
) {
    /**
     * The name is kept for an adopted routine that has one, except for a
     * review still carrying the default name.
     */
    fun keepsItsName(role: LoopRoutineRole): Boolean =
        adopted && name.isNotEmpty() && !(role == LoopRoutineRole.Review && name == GROWTH_REVIEW_NAME)

    /**
     * The routine's own name, when it keeps it.
     */
    fun ownTitle(role: LoopRoutineRole): String? = if (keepsItsName(role)) name else null

    /**
     * What trails the title: off when disabled, the schedule in words when
     * it can be read, and otherwise nothing.
     */
    fun trailing(locale: Locale = Locale.getDefault()): LoopRoutineTrailing =
        if (!enabled) {
            // Off wins even over a readable schedule.
            LoopRoutineTrailing.Off
        } else {
            // A missing or unreadable schedule gives Nothing, not an error.
            LoopSchedule.of(schedule)?.let { LoopRoutineTrailing.Time(it.words(locale)) }
                ?: LoopRoutineTrailing.Nothing
        }

    /**
     * Only enabled is strict. A missing adopted counts as false, and a missing name or when
     * becomes empty. The default-name check is case-sensitive.
     */
    companion object {
        /** The default name a review routine arrives with. */
        const val GROWTH_REVIEW_NAME = "Weekly review"

        /** Throws [Unreadable] when `enabled` is missing or not a
         *  boolean. */
        @Throws(Unreadable::class)
        fun decode(o: JSONObject) = LoopRoutineRef(
            id = o.loopID("id"),
            name = o.loopText("name").orEmpty(),
            `when` = o.loopText("when").orEmpty(),
            schedule = o.loopText("schedule"),
            adopted = o.loopBool("adopted") ?: false,
            enabled = o.present("enabled") as? Boolean ?: throw Unreadable("enabled"),
        )
    }
}
