package glass.relay.bridge.day

import glass.relay.bridge.sound.SoundRefusal
import org.json.JSONObject

/**
 * The phone-owned half of playing a recorded moment: which moment was asked for, whether
 * the box's sound for it has started, and what the wearer's next tap on a moment means.
 *
 * The box answers a `day.play` with a `sound.play`; while a moment is [awaitingSound] the
 * sound session hands that request's story here. An ask that gets no sound within
 * [MISS_MS] is a miss.
 */
data class MomentPlayback(
    /** The moment asked for or playing; null when idle. */
    var moment: String? = null,
    var phase: Phase = Phase.IDLE,
    /** The sound request playing [moment], once it started. */
    var requestID: String? = null,
    /** When [moment] was asked for, epoch-millis. */
    var askedAt: Long = 0L,
    /** Why the last ask was refused, while [phase] is [Phase.REFUSED]. */
    var refusal: SoundRefusal? = null,
) {
    enum class Phase { IDLE, ASKING, PLAYING, MISSED, REFUSED }

    /** What a tap asks of the wire. */
    sealed class Action {
        /** Ask the box to play [moment]. */
        data class Play(val moment: String) : Action()

        /** Stop the sound [requestID] that plays the tapped moment. */
        data class Stop(val requestID: String) : Action()

        data object Nothing : Action()
    }

    /** True while an asked moment waits for its sound. */
    val awaitingSound: Boolean get() = phase == Phase.ASKING

    /** Where [id] stands: its phase when it is the moment in hand, else idle. */
    fun of(id: String): Phase = if (moment == id) phase else Phase.IDLE

    /**
     * A tap on [id]: stops it while it plays, waits while it is already asked for, and
     * otherwise asks for it, replacing whatever moment was in hand.
     */
    fun tap(id: String, now: Long): Action {
        if (moment == id) {
            when (phase) {
                Phase.PLAYING -> {
                    val playing = requestID
                    set(null, Phase.IDLE)
                    if (playing != null) return Action.Stop(playing)
                }
                Phase.ASKING -> return Action.Nothing
                else -> Unit
            }
        }
        set(id, Phase.ASKING)
        askedAt = now
        return Action.Play(id)
    }

    /** The claimed sound started. */
    fun soundStarted(requestID: String) {
        if (phase != Phase.ASKING) return
        phase = Phase.PLAYING
        this.requestID = requestID
    }

    /** The claimed sound was refused; the refusal stays shown until the next tap. */
    fun refused(refusal: SoundRefusal) {
        if (phase != Phase.ASKING && phase != Phase.PLAYING) return
        phase = Phase.REFUSED
        requestID = null
        this.refusal = refusal
    }

    /** The claimed sound stopped. Only a playing moment goes idle: a newer ask or a refusal stays. */
    fun soundStopped() {
        if (phase == Phase.PLAYING) set(null, Phase.IDLE)
    }

    /** Time passed: an ask with no sound after [MISS_MS] is a miss. */
    fun tick(now: Long) {
        if (phase == Phase.ASKING && now - askedAt >= MISS_MS) phase = Phase.MISSED
    }

    private fun set(moment: String?, phase: Phase) {
        this.moment = moment
        this.phase = phase
        requestID = null
        refusal = null
    }

    companion object {
        /** How long an ask waits for its sound. */
        const val MISS_MS = 10_000L

        /** A `day.play`: the day and the moment of it to hear. */
        fun request(date: String, moment: String): JSONObject =
            JSONObject().put("date", date).put("moment", moment)
    }
}
