package glass.relay.bridge.wake

import kotlin.math.sqrt

/**
 * The opening audio of one voice turn, kept just long enough to identify the speaker against
 * a voiceprint. At most [MAXIMUM_SECONDS] of audio are buffered.
 */
class TurnVoice(val threshold: Float = 0.019f) {
    /**
     * The array grows to full capacity on the first accepted chunk, and [count] marks how much of
     * it holds audio.
     */
    private var samples = ShortArray(0)
    private var count = 0
    private var rate = 0

    /** Samples from blocks loud enough to count as speech. */
    private var loud = 0

    /** Chunks dropped for a rate other than the one already buffered. */
    private var mismatched = 0

    val mismatchedChunks: Int get() = mismatched

    val seconds: Double
        get() = if (rate > 0) count.toDouble() / rate else 0.0

    /** How much of [seconds] actually carried speech rather than the pause before it. */
    val speechSeconds: Double
        get() = if (rate > 0) loud.toDouble() / rate else 0.0

    fun note(block: ShortArray, sampleRate: Int) {
        if (block.isEmpty() || sampleRate <= 0) return
        // The first chunk fixes the rate for the whole turn, and only [clear] resets it.
        if (rate == 0) rate = sampleRate
        // Chunks at a rate other than the first one are dropped, never resampled.
        if (sampleRate != rate) {
            mismatched++
            return
        }
        // At 16 kHz this is 8.0 × 16000 = 128000 samples.
        val capacity = (MAXIMUM_SECONDS * rate).toInt()
        val fill = capacity - count
        if (fill <= 0) return
        // A block that overruns capacity is cut short, and the rest of it is dropped.
        val taken = if (fill < block.size) block.copyOfRange(0, fill) else block
        // Loudness is judged per block, so a kept block counts wholly as speech or not at all.
        if (rms(taken) >= threshold) loud += taken.size
        if (samples.size < capacity) samples = samples.copyOf(capacity)
        taken.copyInto(samples, count)
        count += taken.size
    }

    /**
     * The buffer stays allocated; resetting [count] lets the next turn overwrite it.
     */
    fun clear() {
        rate = 0
        count = 0
        loud = 0
        mismatched = 0
    }

    fun copy(): TurnVoice = TurnVoice(threshold).also {
        it.rate = rate
        // Only the filled part is copied, so the copy holds no unused capacity.
        it.samples = samples.copyOf(count)
        it.count = count
        it.loud = loud
        it.mismatched = mismatched
    }

    /**
     * Who this turn sounds like, measured against the first voiceprint in [against].
     *
     * Null means the speaker stays undecided: no embedder, no voiceprint, audio at a rate other
     * than [REQUIRED_SAMPLE_RATE], less than [MINIMUM_SPEECH] seconds of speech, audio the model
     * cannot embed, or a comparison that yields no score or an unknown verdict.
     */
    fun reading(from: VoiceEmbedding?, against: List<Voiceprint>): VoiceReading? {
        val engine = from ?: return null
        val print = against.firstOrNull() ?: return null
        if (rate != REQUIRED_SAMPLE_RATE) return null
        // The floor is measured in speech actually spoken, not the time buffered behind it.
        if (speechSeconds < MINIMUM_SPEECH) return null
        // Trimmed to [count] so the embedder never sees the zero tail up to capacity.
        val audio = samples.copyOf(count)
        val fresh = engine.embed(audio) ?: return null
        val (verdict, score) = SpeakerMatch.verdict(fresh, print, engine.modelID)
        if (score == null) return null
        return when (verdict) {
            SpeakerVerdict.Owner -> VoiceReading(VoiceReading.OWNER, score)
            SpeakerVerdict.NotOwner -> VoiceReading(VoiceReading.OTHER, score)
            SpeakerVerdict.Unsure -> VoiceReading(VoiceReading.UNSURE, score)
            // An unknown verdict supports no claim about the voice.
            SpeakerVerdict.Unknown -> null
        }
    }

    companion object {
        /** The only sample rate a reading is taken at. */
        const val REQUIRED_SAMPLE_RATE = 16_000

        /** The most audio buffered for one turn, in seconds. */
        const val MAXIMUM_SECONDS = 8.0

        /** Fewer seconds of actual speech than this is too little to say whose voice it was. */
        const val MINIMUM_SPEECH = 1.0


        /** Root-mean-square level of [block], with full scale at 1. */
        fun rms(block: ShortArray): Float {
            if (block.isEmpty()) return 0f
            var sum = 0.0
            for (s in block) {
                // Dividing by 32768 maps -32768 to exactly -1.0, so full scale is 1.
                val v = s.toDouble() / 32768.0
                sum += v * v
            }
            return sqrt(sum / block.size).toFloat()
        }
    }
}
