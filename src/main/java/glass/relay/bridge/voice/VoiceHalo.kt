package glass.relay.bridge.voice

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow

/**
 * The animation state behind the voice halo: a smoothed level with two
 * slower echoes of it, three speech bands, and waves fired on sharp rises
 * in loudness. Plain arithmetic, stepped by the host and read back as a
 * [Frame].
 */
@Suppress("TooManyFunctions")
class VoiceHalo {

    /**
     * One tick of what the microphone heard.
     *
     * [level] is clamped into 0–1; [loudness] may pass 1 and is never below
     * [level]. [low], [mid] and [high] are shares that sum to 1, falling back
     * to the speech shape when no band carries anything.
     */
    class Sound(
        level: Float,
        loudness: Float? = null,
        low: Float = SPEECH_LOW,
        mid: Float = SPEECH_MID,
        high: Float = SPEECH_HIGH,
    ) {
        val level: Float
        val loudness: Float
        val low: Float
        val mid: Float
        val high: Float

        init {
            // Non-finite inputs fall back instead of reaching the halo.
            this.level = if (level.isFinite()) level.coerceIn(0f, 1f) else 0f
            val heard = loudness ?: level
            // A non-finite loudness falls back to the clamped level, so loudness is never below
            // level and is never NaN or infinite.
            this.loudness = if (heard.isFinite()) heard.coerceAtLeast(this.level) else this.level
            val shape = listOf(low, mid, high)
                .map { if (it.isFinite()) it.coerceAtLeast(0f) else 0f }
            // Negative and non-finite shares count as zero before normalising. For example, (2, 1,
            // 1) becomes 0.5, 0.25 and 0.25.
            val sum = shape.sum()
            if (sum > 0f) {
                this.low = shape[0] / sum
                this.mid = shape[1] / sum
                this.high = shape[2] / sum
            } else {
                this.low = SPEECH_LOW
                this.mid = SPEECH_MID
                this.high = SPEECH_HIGH
            }
        }

        override fun equals(other: Any?): Boolean = other is Sound &&
            other.level == level &&
            other.loudness == loudness &&
            other.low == low &&
            other.mid == mid &&
            other.high == high
        override fun hashCode(): Int = listOf(level, loudness, low, mid, high).hashCode()

        companion object {
            const val SPEECH_LOW = 0.50f
            const val SPEECH_MID = 0.42f
            const val SPEECH_HIGH = 0.08f
        }
    }

    data class Bands(val low: Float = 0f, val mid: Float = 0f, val high: Float = 0f)

    data class Wave(val age: Double, val strength: Float)

    /** A wave as drawn: how far out it has travelled (0–1) and how strong it still is. */
    data class Ring(val reach: Double, val strength: Double)

    data class Frame(
        val scale: Double,
        val glow: Double,
        val ripple: Double,
        val low: Double,
        val mid: Double,
        val high: Double,
        val waves: List<Ring>,
        val flow: Double,
        val onset: Double,
    )

    /** The smoothed level the halo follows. */
    var level = 0f
        private set

    /** Slower followers of [level], one per [ECHO_ATTACK] entry. */
    val echoes = FloatArray(ECHO_ATTACK.size)
    var bands = Bands()
        private set
    val waves = mutableListOf<Wave>()
    private var bed = 0f
    private var armed = true
    var flow = 0.0
        private set
    /**
     * Starting at the maximum lets the very first onset fire without waiting out WAVE_GAP.
     */
    private var sinceWave = Double.MAX_VALUE

    val isResting: Boolean
        get() = level == 0f && echoes.all { it == 0f } && bands == Bands() && waves.isEmpty()

    fun step(heard: Float?, dt: Double) {
        step(heard?.let { Sound(it) }, dt)
    }

    fun step(hearing: Sound?, dt: Double) {
        // A null hearing counts as silence. Bands below use this raw level, not the smoothed one.
        val level = hearing?.level ?: 0f
        // Negative dt becomes 0, which freezes every follower. A long stall advances at most 0.1
        // s, so nothing jumps.
        val step = dt.coerceIn(0.0, LONGEST_STEP)
        this.level = follow(this.level, level, step, 1.0, 1.0)
        for (i in echoes.indices) {
            // Echoes trail the smoothed level. Echo 0 rises with a 0.0875 s time constant (2.5 ×
            // ATTACK) and falls with 0.39 s (1.3 × RELEASE).
            echoes[i] = follow(echoes[i], this.level, step, ECHO_ATTACK[i], ECHO_RELEASE[i])
        }
        val sound = hearing ?: Sound(0f)
        bands = Bands(
            follow(bands.low, band(level, sound.low, Sound.SPEECH_LOW), step, 1.4, 1.0),
            follow(bands.mid, band(level, sound.mid, Sound.SPEECH_MID), step, 1.0, 1.0),
            follow(bands.high, band(level, sound.high, Sound.SPEECH_HIGH), step, 0.6, 0.6),
        )
        // Flow keeps growing even at rest, at 0.16 per second, so the drawing never stops moving.
        flow += step * flowRate(this.level)
        for (i in waves.indices) {
            waves[i] = waves[i].copy(age = waves[i].age + step)
        }
        waves.removeAll { it.age >= WAVE_LIFE }
        sinceWave += step

        // A wave fires when loudness jumps above its slow-moving bed, and
        // re-arms once loudness settles back near that bed.
        val loudness = hearing?.loudness ?: 0f
        val rise = loudness - bed
        if (step > 0.0) {
            // The rise is measured before the bed moves. The bed then closes about 1 −
            // e^(−dt/0.25) of the gap.
            bed += rise * (1 - exp(-step / BED_TIME)).toFloat()
        }
        if (armed && rise >= ONSET && sinceWave >= WAVE_GAP) {
            // Strength grows with the rise. A rise of 0.2 gives 0.75, and rises of about 0.367 or
            // more cap at 1.
            waves.add(Wave(0.0, minOf(1f, rise * 1.5f + 0.45f)))
            // The oldest waves go first, so at most MOST_WAVES remain.
            while (waves.size > MOST_WAVES) {
                waves.removeAt(0)
            }
            sinceWave = 0.0
            armed = false
        } else if (rise < 0.05f) {
            armed = true
        }

        // Snap to exact rest once silence has drained everything below the threshold.
        if (level == 0f && this.level < RESTS_BELOW && echoes.all { it < RESTS_BELOW } &&
            bands.low < RESTS_BELOW && bands.mid < RESTS_BELOW && bands.high < RESTS_BELOW
        ) {
            // Waves, flow and sinceWave are left alone, so rings still age out after the snap.
            this.level = 0f
            echoes.fill(0f)
            bands = Bands()
            bed = 0f
        }
    }

    fun frame(reduceMotion: Boolean): Frame {
        val level = this.level
        if (reduceMotion) {
            // Reduced motion moves only the glow, from 0.6 at rest to 0.9 at full level.
            return Frame(
                scale = 1.0,
                glow = RESTING_GLOW + level * 0.3,
                ripple = 0.0,
                low = 0.0,
                mid = 0.0,
                high = 0.0,
                waves = emptyList(),
                flow = 0.0,
                onset = 0.0,
            )
        }
        // This measures how far the level leads the faster echo. Level 0.5 with echo 0.2 gives
        // 0.75.
        val onset = (maxOf(0.0, (level - echoes.first()).toDouble()) * 2.5).coerceIn(0.0, 1.0)
        // The level and bands.low never exceed 1, so scale stays within 1 + WIDEST = 1.24.
        // widestSphere relies on that bound.
        return Frame(
            scale = 1.0 + (0.65 * level + bands.low * 0.35) * WIDEST,
            glow = 0.4 * level + RESTING_GLOW,
            ripple = level * 0.027 + RESTING_RIPPLE,
            low = bands.low.toDouble(),
            mid = bands.mid.toDouble(),
            high = bands.high.toDouble(),
            waves = waves.map { wave ->
                val reach = wave.age / WAVE_LIFE
                // Strength fades as (1 − reach)^1.6, reaching 0 when the wave expires.
                Ring(reach, (1.0 - reach).pow(1.6) * wave.strength)
            },
            flow = flow,
            onset = onset,
        )
    }

    fun framesPerSecond(reduceMotion: Boolean): Double = when {
        reduceMotion && isResting -> 0.0
        reduceMotion -> 30.0
        isResting -> RESTING_RATE
        else -> 60.0
    }

    /**
     * Echoes are copied element by element, so the two halos never share that array.
     */
    fun copy(): VoiceHalo {
        return VoiceHalo().also { other ->
            other.level = level
            echoes.copyInto(other.echoes)
            other.bands = bands
            other.waves.addAll(waves)
            other.flow = flow
            other.bed = bed
            other.armed = armed
            other.sinceWave = sinceWave
        }
    }

    override fun equals(other: Any?): Boolean = other is VoiceHalo &&
        other.level == level &&
        other.echoes.contentEquals(echoes) &&
        other.bands == bands &&
        other.waves == waves &&
        other.flow == flow &&
        other.bed == bed &&
        other.armed == armed &&
        other.sinceWave == sinceWave

    /**
     * Hashing only a subset of the fields in equals still gives equal halos equal hashes.
     */
    override fun hashCode(): Int = listOf(level, echoes.toList(), bands, waves, flow).hashCode()

    companion object {
        const val FLOOR_DB = -46f
        const val CEILING_DB = -16f
        const val ATTACK = 0.035
        const val RELEASE = 0.3
        const val BAND_SHARE = 0.65f
        const val BED_TIME = 0.25
        const val DEEPEST = 0.045
        const val LONGEST_STEP = 0.1
        const val MOST_WAVES = 5
        const val ONSET = 0.15f
        const val RESTING_FLOW = 0.16
        const val RESTING_GLOW = 0.6
        const val RESTING_RATE = 15.0
        const val RESTING_RIPPLE = 0.018
        const val RESTS_BELOW = 0.01f
        const val SPEAKING_FLOW = 1.1
        const val SPHERE_SHARE = 0.44
        const val SPREAD = 3.4
        const val WAVE_GAP = 0.18
        const val WAVE_LIFE = 1.4
        const val WIDEST = 0.24

        /** Attack and release multipliers for each echo, slowest last. */
        val ECHO_ATTACK = doubleArrayOf(2.5, 5.0)
        val ECHO_RELEASE = doubleArrayOf(1.3, 1.7)

        val EDGE_REACH = 0.09225000000000001

        /** dB in, 0..1 out. */
        fun normalize(db: Float): Float = minOf(1f, loudness(db))

        /** The same curve as [normalize], not capped at 1. */
        fun loudness(db: Float): Float {
            if (!db.isFinite()) return 0f
            // −46 dB maps to 0 and −16 dB to 1, with −31 dB giving 0.5. Louder input goes past 1,
            // so −10 dB gives 1.2.
            if (db <= FLOOR_DB) return 0f
            return (db - FLOOR_DB) / (CEILING_DB - FLOOR_DB)
        }

        /** RMS amplitude in, 0..1 out. */
        fun normalizeRms(rms: Float): Float = minOf(1f, loudnessRms(rms))

        /** As [loudness], with RMS amplitude converted to dB first. */
        fun loudnessRms(rms: Float): Float {
            if (!rms.isFinite()) return 0f
            if (rms <= 0f) return 0f
            // An RMS of 0.1 is −20 dB, giving about 0.867. An RMS of 1 is 0 dB, giving about 1.53.
            return loudness(20f * log10(rms))
        }

        /** A band's drive: the level, scaled by how its share compares with the usual speech share. */
        internal fun band(level: Float, share: Float, usual: Float): Float =
            level * minOf(1f, share / usual * BAND_SHARE)

        /** Exponential approach toward [target], with separate rise and fall times. */
        private fun follow(value: Float, target: Float, dt: Double, rising: Double, falling: Double): Float {
            if (dt <= 0.0) return value
            // The rise time is rising × 0.035 s and the fall time is falling × 0.3 s.
            val time = if (target > value) rising * ATTACK else RELEASE * falling
            return value + (target - value) * (1 - exp(-dt / time)).toFloat()
        }

        fun flowRate(level: Float): Double =
            level.toDouble().coerceIn(0.0, 1.0) * (SPEAKING_FLOW - RESTING_FLOW) + RESTING_FLOW

        /** The largest the sphere can draw for a face of the given size. */
        fun widestSphere(face: Double): Double =
            face * SPREAD * SPHERE_SHARE * (1 + WIDEST) * (1 + EDGE_REACH)
    }
}
