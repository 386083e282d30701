/*
 * Decides on each tick whether nobody, the person or the AI is speaking, using AI playback and the
 * mic level, and moves the halo blend to 1 only for the person. Person speech starts once the mic
 * stays above a gate for the onset time, outside a 300 ms echo tail after AI sound. It ends after
 * 600 ms of quiet, loss of the mic, or AI sound. A change of speaker returns a cue, unless that
 * same speaker ended within 1200 ms.
 */
package glass.relay.bridge.voice

class HaloTurns {

    enum class Cue(val wire: String) {
        PERSON("person"),
        AI("ai"),
    }

    var speaker: HaloSpeaker = HaloSpeaker.NONE
        private set

    var personSpeaking: Boolean = false
        private set

    val blend = HaloBlend()

    private var lastAiSpeechMs: Long? = null
    private var loudStartMs: Long? = null
    private var lastLoudMs: Long? = null
    private var personEndedMs: Long? = null
    private var aiEndedMs: Long? = null

    fun step(nowMs: Long, aiSounding: Boolean, mic: AudioLevelSample, micLive: Boolean): Cue? {
        if (aiSounding) lastAiSpeechMs = nowMs
        val aiJustSpoke = lastAiSpeechMs?.let { nowMs - it < ECHO_TAIL_MS } ?: false

        val loudness = if (micLive) AudioLevelMeter.level(mic, nowMs) else 0f
        // Loudness within 300 ms of AI sound is ignored, so the AI's own echo is not taken for the
        // person.
        val loudEnough = !aiJustSpoke && loudness >= GATE_LEVEL

        if (loudEnough) {
            if (loudStartMs == null) loudStartMs = nowMs
            lastLoudMs = nowMs
        } else {
            loudStartMs = null
        }

        // Counts as quiet when nothing loud has been heard yet.
        val quietFor = lastLoudMs?.let { nowMs - it > RELEASE_MS } ?: true
        val startedAt = loudStartMs

        if (!personSpeaking && startedAt != null && nowMs - startedAt >= ONSET_MS) {
            personSpeaking = true
        } else if (personSpeaking && (!micLive || aiSounding || quietFor)) {
            personSpeaking = false
            loudStartMs = null
        }

        // The AI keeps the halo for 600 ms after its sound stops, unless the person is speaking.
        val aiRecent = lastAiSpeechMs?.let { nowMs - it <= RELEASE_MS } ?: false
        val now =
            when {
                aiSounding -> HaloSpeaker.AI
                personSpeaking -> HaloSpeaker.PERSON
                aiRecent -> HaloSpeaker.AI
                else -> HaloSpeaker.NONE
            }
        val before = speaker
        speaker = now
        blend.set(if (now == HaloSpeaker.PERSON) 1.0 else 0.0, nowMs)

        if (now == before) return null

        // End times feed the same-turn check below. For example, if the person ends at 1000 ms and
        // resumes at 2000 ms, the gap of 1000 is at most 1200, so no new person cue is sent.
        when (before) {
            HaloSpeaker.PERSON -> personEndedMs = nowMs
            HaloSpeaker.AI -> aiEndedMs = nowMs
            HaloSpeaker.NONE -> {}
        }

        return when (now) {
            HaloSpeaker.PERSON -> {
                val tooSoon = personEndedMs?.let {
                    nowMs - it <= SAME_TURN_MS
                } ?: false
                if (tooSoon) null else Cue.PERSON
            }
            HaloSpeaker.AI -> {
                val tooSoon = aiEndedMs?.let {
                    nowMs - it <= SAME_TURN_MS
                } ?: false
                if (tooSoon) null else Cue.AI
            }
            HaloSpeaker.NONE -> null
        }
    }

    fun heard(
        playing: VoiceHalo.Sound?,
        mic: AudioLevelSample,
        nowMs: Long,
        reduceMotion: Boolean,
    ): VoiceHalo.Sound? {
        // The mic level is shown only while the person speaks. Otherwise the sound already playing
        // is kept, and reduce-motion hides the mic level.
        if (speaker != HaloSpeaker.PERSON) return playing
        if (reduceMotion) return null
        return sound(mic, nowMs)
    }

    /**
     * Raises the frame rate to at least 30 while the blend is easing.
     */
    fun framesPerSecond(halo: Double, nowMs: Long): Double =
        if (blend.isMoving(nowMs)) maxOf(halo, 30.0) else halo

    companion object {
        val GATE_LEVEL = AudioLevelMeter.normalize(0.019f)
        val ONSET_MS = BargeIn.STANDARD.speechMs
        const val RELEASE_MS = 600
        const val ECHO_TAIL_MS = 300
        const val AI_HOLD_MS = 600
        const val SAME_TURN_MS = 1200

        fun sound(mic: AudioLevelSample, nowMs: Long): VoiceHalo.Sound? {
            if (!AudioLevelMeter.isLive(mic, nowMs)) return null
            val linear = AudioLevelMeter.level(mic, nowMs)
            if (linear <= 0f) return VoiceHalo.Sound(0f)
            // Map the normalized level onto a -55..-14 dBFS scale.
            val dbfs = linear * 41f + -55f
            return VoiceHalo.Sound(VoiceHalo.normalize(dbfs), VoiceHalo.loudness(dbfs))
        }
    }
}
