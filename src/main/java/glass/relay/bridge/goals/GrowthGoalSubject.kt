package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** The goal you're growing toward plus its ordered toward-it stages.
 *  A goal is either framed (`track.topic`) or committed (it has `steps`); it
 *  can be both, a direction and a shortlist at once. */
data class GrowthGoalSubject(
    val track: GrowthTrack,
    /** The committed stages, in their stored order. Empty for a framed-only goal. */
    val steps: List<GrowthStep>,
) {
    /** Where you are against a committed goal. */
    sealed class Progress {
        /** [number] of [of] toward-it stages underway. */
        data class Step(val number: Int, val of: Int) : Progress()
        data object Done : Progress()
    }

    val id: String get() = track.id
    val topic: String? get() = track.topic
    val isEmpty: Boolean get() = track.topic == null && steps.isEmpty()

    /** The toward-it stage you're on: the first step marked doing, else the
     *  first step not yet done. Null once every step is done (Goal reached). */
    val currentIndex: Int?
        get() {
            // A step marked Doing wins over an earlier unfinished one: for steps [Done, any other
            // status, Doing] this returns 2, not 1.
            steps.indexOfFirst { it.status == GrowthStep.Status.Doing }
                .takeIf { it >= 0 }?.let { return it }
            steps.indexOfFirst { it.status != GrowthStep.Status.Done }
                .takeIf { it >= 0 }?.let { return it }
            return null
        }

    /** Null for a framed-only goal with no steps. */
    fun progress(): Progress? {
        // Checked first because with no steps currentIndex is also null, which would otherwise be
        // reported as Done.
        if (steps.isEmpty()) return null
        val i = currentIndex ?: return Progress.Done
        // The index is zero-based but the number is one-based, so index 1 of three steps gives
        // Step(2, 3).
        return Progress.Step(i + 1, steps.size)
    }

    /** Where one step sits against the whole ladder, as "step n of m".
     *  Null for a step this subject doesn't hold. */
    fun position(stepID: String): Progress.Step? {
        val i = steps.indexOfFirst { it.id == stepID }
        if (i < 0) return null
        return Progress.Step(i + 1, steps.size)
    }

    fun step(id: String): GrowthStep? = steps.firstOrNull { it.id == id }

    companion object {
        /**
         * Throws Unreadable when track is missing or isn't a JSON object.
         */
        internal fun decode(o: JSONObject): GrowthGoalSubject =
            GrowthGoalSubject(
                track = GrowthTrack.decode(
                    present(o, "track") as? JSONObject ?: throw Unreadable("track")
                ),
                steps = GrowthStep.inOrder(loopList(o, "steps", GrowthStep::decode)),
            )
    }
}
