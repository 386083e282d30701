package glass.relay.bridge.wake

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Synthesises a short tonal cue and renders it as float samples, PCM16 or a
 * mono WAV file. Everything here is pure computation.
 */
object SpeechCue {

    /** Peak level of the rendered cue. */
    const val PEAK = 0.12589 // -18 dBFS

    /** Silence prepended before the cue when a lead-in is requested. */
    const val LEAD_IN_MS = 300

    /** Parameters describing one cue. */
    data class Shape(
        val name: String,
        val notes: List<Note>,
        /** Total body length, before the lead-in is added to its head. */
        val lengthMs: Int,
        val decayMs: Double,
        val releaseMs: Int,
        /** Depth of the triangle voice, 0-1. */
        val triangle: Double,
        /** Level of the octave partial. */
        val second: Double,
    )

    data class Note(
        val hz: Double,
        val toHz: Double = hz,
        val atMs: Int = 0,
        val attackMs: Int,
        val glideMs: Int = 0,
        val level: Double = 1.0,
    )

    /** A single C5 note with a soft attack and a short decay. */
    val BLOOM = Shape(
        name = "bloom",
        notes = listOf(Note(hz = 523.25, attackMs = 180)),
        lengthMs = 560,
        decayMs = 170.0,
        releaseMs = 90,
        triangle = 0.25,
        second = 0.10,
    )

    /** The shape used when none is given. */
    val STANDARD: Shape = BLOOM

    /** Body length plus the lead-in. */
    fun totalMs(shape: Shape = STANDARD): Long = (shape.lengthMs + LEAD_IN_MS).toLong()

    /**
     * The cue as float samples normalised to [PEAK]. [leadIn] prepends
     * [LEAD_IN_MS] of silence.
     */
    fun samples(shape: Shape = STANDARD, rate: Int, leadIn: Boolean = true): FloatArray {
        val lead = if (leadIn) rate * LEAD_IN_MS / 1000 else 0
        // At 16000 Hz, BLOOM's body is 560 * 16000 / 1000 = 8960 samples and the lead-in 4800.
        val body = max(1, shape.lengthMs * rate / 1000)
        val buffer = DoubleArray(body)

        for (note in shape.notes) add(note, shape, buffer, rate)

        // Raised-cosine release over the tail of the buffer.
        val fade = min(body, max(1, shape.releaseMs * rate / 1000))
        for (i in 0 until fade) {
            // i counts back from the last sample, so the final sample is multiplied by 0 and the
            // gain rises towards 1 across the fade.
            buffer[body - 1 - i] *= (1 - cos(PI * i / fade)) / 2
        }

        val peak = buffer.maxOfOrNull { abs(it) } ?: 0.0
        // With no notes, or every onset past the end, the buffer is all zero; scale 0 keeps it
        // silent instead of dividing by zero.
        val scale = if (peak > 0) PEAK / peak else 0.0

        val result = FloatArray(lead + body)
        for (i in 0 until body) result[lead + i] = (buffer[i] * scale).toFloat()
        return result
    }

    /**
     * The samples as signed 16-bit values, rounded half away from zero and
     * clamped to the 16-bit range.
     */
    fun pcm16(shape: Shape = STANDARD, rate: Int, leadIn: Boolean = true): ShortArray =
        samples(shape, rate, leadIn).let { floats ->
            ShortArray(floats.size) { i ->
                val v = floats[i] * Short.MAX_VALUE
                // Rounding the magnitude with floor(v + 0.5) sends halves away from zero: 2.5
                // gives 3, -2.5 gives -3.
                val c = if (v >= 0) Math.floor((v + 0.5f).toDouble()).toFloat()
                else -Math.floor((-v + 0.5f).toDouble()).toFloat()
                c.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }

    /** Mono 16-bit PCM WAV with a canonical 44-byte header. */
    @Throws(IOException::class)
    fun wav(shape: Shape = STANDARD, rate: Int, leadIn: Boolean = true): ByteArray {
        val pcm = pcm16(shape = shape, rate = rate, leadIn = leadIn)
        val dataSize = pcm.size * 2
        val bytes = ByteArrayOutputStream(44 + dataSize)
        bytes.wavAscii("RIFF")
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        bytes.wavU32(36 + dataSize)
        bytes.wavAscii("WAVE")
        bytes.wavAscii("fmt ")
        bytes.wavU32(16)
        bytes.wavU16(1) // PCM
        bytes.wavU16(1) // mono
        bytes.wavU32(rate)
        bytes.wavU32(rate * 2) // byte rate
        bytes.wavU16(2) // block align
        bytes.wavU16(16) // bits per sample
        bytes.wavAscii("data")
        bytes.wavU32(dataSize)
        // Masking the sign-extended Int keeps the two's-complement low 16 bits, written low byte
        // first.
        for (sample in pcm) bytes.wavU16(sample.toInt())
        return bytes.toByteArray()
    }

    private fun ByteArrayOutputStream.wavAscii(s: String) = write(s.toByteArray(Charsets.US_ASCII))
    private fun ByteArrayOutputStream.wavU32(v: Int) = repeat(4) { write((v ushr (8 * it)) and 0xFF) }
    private fun ByteArrayOutputStream.wavU16(v: Int) {
        write(v and 0xFF)
        write((v ushr 8) and 0xFF)
    }

    private fun add(note: Note, shape: Shape, buffer: DoubleArray, rate: Int) {
        val onset = note.atMs * rate / 1000
        if (onset >= buffer.size) return

        // A floor of one sample keeps the attack and glide divisions defined when their times are
        // zero.
        val attack = max(1, note.attackMs * rate / 1000)
        val glide = max(1, note.glideMs * rate / 1000)
        val decay = max(1.0, shape.decayMs * rate / 1000)

        // Band-limit from the note's highest frequency.
        val emitted = max(note.hz, note.toHz)
        val partialTop = TOP_HZ
        // Odd harmonics with alternating sign and 1/k² amplitude: a band-limited triangle.
        val partials = buildList {
            var k = 1.0
            // Partials stop below TOP_HZ at the note's highest pitch; at 523.25 Hz this keeps k =
            // 1, 3, 5 and drops k = 7 (3662.75 Hz).
            while (k * emitted < partialTop) {
                // The sign runs +1, -1, +1 for k = 1, 3, 5, as the triangle series needs.
                add(k to if (((k - 1).toInt() / 2) % 2 == 0) 1.0 else -1.0)
                k += 2.0
            }
        }
        val secondOn = emitted * 2 < partialTop

        var phase = 0.0
        for (i in onset until buffer.size) {
            val t = i - onset
            val glideT = if (t >= glide) 1.0 else (1 - cos(PI * t / glide)) / 2
            phase += 2 * PI * (note.hz + (note.toHz - note.hz) * glideT) / rate
            if (phase > 2 * PI) phase -= 2 * PI

            var square = 0.0
            for ((k, sign) in partials) square += sign * sin(k * phase) / (k * k)
            // 8/π² scales the series so the triangle peaks at 1, like the sine it is mixed with.
            square *= 8 / (PI * PI)

            var voice = square * shape.triangle + sin(phase) * (1 - shape.triangle)
            if (secondOn) voice += sin(2 * phase) * shape.second

            // The raised-cosine attack reaches exactly 1 at t = attack, where the decay takes over
            // without a jump.
            val env = if (t < attack) (1 - cos(PI * t / attack)) / 2
            else exp(-(t - attack) / decay)

            buffer[i] += note.level * env * voice
        }
    }

    const val TOP_HZ = 3400.0
}
