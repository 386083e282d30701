package glass.relay.bridge.voice

import kotlin.collections.ArrayDeque

/**
 * The levels handed to the sink, queued until the speaker plays them. Capped at
 * [DEEPEST] entries; the oldest are dropped first.
 */
internal class PlayedLevels {
    private val queue = ArrayDeque<VoiceHalo.Sound>()

    /** Records a level handed to the sink from its raw RMS. */
    fun scheduled(rms: Float) {
        val level = VoiceHalo.loudnessRms(rms)
        // The one level fills both values of the Sound.
        scheduled(VoiceHalo.Sound(level, level))
    }

    fun scheduled(sound: VoiceHalo.Sound) {
        queue.addLast(sound)
        // The queue stays at 256 entries at most. Example: the 257th level drops the oldest, and
        // the slice playing now shifts one on.
        while (queue.size > DEEPEST) queue.removeFirst()
    }

    /** Frees the oldest scheduled slice: the sink took another write. */
    fun played() {
        // A played call with nothing queued is ignored.
        if (queue.isNotEmpty()) queue.removeFirst()
    }

    fun reset() = queue.clear()

    /** The slice playing now. */
    val sound: VoiceHalo.Sound? get() = queue.firstOrNull()

    /** The level of the slice playing now. */
    val now: Float? get() = queue.firstOrNull()?.level

    val count: Int get() = queue.size

    companion object {
        const val DEEPEST = 256
    }
}
