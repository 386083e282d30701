/*
 * Holds the optional morning, evening and review routines decoded from one JSON object, and hands
 * back the one matching a LoopRoutineRole.
 */
package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * The morning, evening and review routines, each when there is one.
 */
data class LoopRoutines(
    val morning: LoopRoutineRef?,
    val evening: LoopRoutineRef?,
    val review: LoopRoutineRef?,
) {
    /**
     * The when covers every role with no else branch, so adding a role breaks compilation until it
     * is mapped here.
     */
    fun ref(role: LoopRoutineRole): LoopRoutineRef? = when (role) {
        LoopRoutineRole.Morning -> morning
        LoopRoutineRole.Evening -> evening
        LoopRoutineRole.Review -> review
    }

    companion object {
        @Throws(Unreadable::class)
        fun decode(o: JSONObject) = LoopRoutines(
            morning = o.ref("morning"),
            evening = o.ref("evening"),
            review = o.ref("review"),
        )

        /**
         * A null from present means no routine; a value that is not an object throws Unreadable
         * naming the key, and Unreadable from LoopRoutineRef.decode also passes out through
         * decode.
         */
        @Throws(Unreadable::class)
        private fun JSONObject.ref(key: String): LoopRoutineRef? =
            when (val v = present(key) ?: return null) {
                is JSONObject -> LoopRoutineRef.decode(v)
                else -> throw Unreadable(key)
            }
    }
}
