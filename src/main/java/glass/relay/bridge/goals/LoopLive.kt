package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/**
 * The engine's scores for one day. An unscored day carries its date and
 * reason with no scores.
 */
data class LoopLive(
    val date: String,
    val scoredAt: Long?,
    val reason: String?,
    val progress: LoopScore?,
    val energy: LoopScore?,
    val courage: LoopScore?,
    val coverage: String?,
) {
    /** The score for one name; null when there is none. */
    fun score(name: LoopScoreName): LoopScore? = when (name) {
        LoopScoreName.Progress -> progress
        LoopScoreName.Energy -> energy
        LoopScoreName.Courage -> courage
        // A name this build does not know cannot have a standing score.
        else -> null
    }

    companion object {
        internal fun decode(o: JSONObject): LoopLive = LoopLive(
            date = LoopDate.normalised(o.loopText("date")) ?: throw Unreadable("date"),
            scoredAt = (o.present("scored_at") as? String)?.let { LoopTime.millis(it) },
            reason = o.loopText("reason"),
            // Each score is useful alone, so one that will not read is absent
            // rather than failing the others beside it or the state above it.
            progress = o.decodeOne("progress", LoopScoreName.Progress),
            energy = o.decodeOne("energy", LoopScoreName.Energy),
            courage = o.decodeOne("courage", LoopScoreName.Courage),
            coverage = o.loopText("coverage")
        )

        /**
         * A missing or non-object score is null without trying to decode; only Exceptions are
         * caught, so Errors still propagate.
         */
        private fun JSONObject.decodeOne(key: String, name: LoopScoreName): LoopScore? =
            (present(key) as? JSONObject)?.let {
                try {
                    LoopScore.decode(it, name)
                } catch (e: Exception) {
                    null
                }
            }
    }
}
