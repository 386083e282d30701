package glass.relay.bridge.voice

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * WAV <-> PCM conversion. Pure + platform-neutral: it never touches a codec/MediaPlayer, which lets it run under plain unit tests on the JVM.
 */
object Wav {

	/** A parsed WAV: sample rate, channel count, and raw 16-bit signed PCM (the `data` subchunk bytes). */
	data class Pcm(val rate: Int, val channels: Int, val samples: ByteArray) {
		/** Duration in milliseconds. */
		val ms: Long
			get() = if (rate <= 0 || channels <= 0) 0L else (samples.size.toLong() / (channels.toLong() * 2L)) * 1000L / rate
	}

	/**
	 * Parse the RIFF `data` chunk out of a WAV file, or null if [bytes] isn't one (or has no PCM data). Walks subchunks rather than assuming a fixed 44-byte header, since other
	 * chunks may come before the data.
	 */
	fun read(bytes: ByteArray): Pcm? {
		// Both tag checks are needed; a RIFF file of another form type (anything but WAVE) is
		// rejected.
		if (bytes.size < 12 || !ascii(bytes, 0, "RIFF") || !ascii(bytes, 8, "WAVE")) return null
		var i = 12
		var format = 0
		var channels = 0
		var bits = 0
		var rate = 0
		// Each subchunk header is an 8-byte id plus little-endian size, so stop once fewer than 8
		// bytes remain.
		while (i + 8 <= bytes.size) {
			val id = chunkId(bytes, i)
			val size = u32(bytes, i + 4)
			val body = i + 8
			if (id == "data") {
				// format 1 is plain PCM; a data chunk met before any fmt chunk leaves these at 0
				// and yields null.
				if (format == 1 && bits == 16 && channels > 0 && rate > 0) {
					val end = min(bytes.size.toLong(), body + size).toInt()   // clamp a streamed/over-declared length to what's really here
					return Pcm(rate, channels, bytes.copyOfRange(body, end))
				}
				return null   // non-PCM16 / no fmt
			}
			// Only the data chunk gets its length clamped; any other chunk running past the end
			// rejects the whole file.
			if (body + size > bytes.size) return null   // truncated subchunk
			if (id == "fmt " && size >= 16) {   // last fmt wins
				format = u16(bytes, body)
				channels = u16(bytes, body + 2)
				// A rate of 0x80000000 or more turns negative here and then fails the rate > 0
				// check.
				rate = u32(bytes, body + 4).toInt()
				bits = u16(bytes, body + 14)
			}
			// Example: a 3-byte chunk body at 20 puts the next header at 24, not 23.
			i = (body + size + (size and 1L)).toInt()   // chunks are word-aligned (pad byte)
		}
		return null
	}

	/** Wrap raw 16-bit mono PCM in a canonical 44-byte WAV. */
	@Throws(IOException::class)
	fun file(pcm: ByteArray, rate: Int): ByteArray {
		val out = java.io.ByteArrayOutputStream(pcm.size + 44)
		out.write("RIFF".toByteArray())
		// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the PCM.
		out.int(pcm.size + 36)
		out.write("WAVE".toByteArray())
		out.write("fmt ".toByteArray())
		out.int(16)            // fmt chunk size
		out.short(1)           // PCM
		out.short(1)           // mono
		out.int(rate)
		// Example: 16000 Hz mono 16-bit gives 32000 bytes per second.
		out.int(rate * 2)      // byte rate = rate * channels * 16/8
		out.short(2)           // block align
		out.short(16)          // bits per sample
		out.write("data".toByteArray())
		out.int(pcm.size)
		out.write(pcm)
		return out.toByteArray()
	}

	private fun ascii(b: ByteArray, at: Int, s: String): Boolean {
		// Bounds check first, so a short array gives false instead of an index exception.
		if (at + 4 > b.size) return false
		for (k in s.indices) if (b[at + k] != s[k].code.toByte()) return false
		return true
	}

	private fun chunkId(b: ByteArray, at: Int) = String(b, at, 4, Charsets.US_ASCII)

	private fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

	/** Unsigned 32-bit read, widened to Long so a chunk size >= 0x80000000 doesn't sign-extend to a negative that defeats the bounds check. */
	private fun u32(b: ByteArray, at: Int): Long =
		u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)

	private fun ByteArrayOutputStream.int(v: Int) {
		// WAV fields are little-endian, so the low byte goes first.
		write(v and 0xFF); write((v shr 8) and 0xFF); write((v shr 16) and 0xFF); write((v shr 24) and 0xFF)
	}

	private fun ByteArrayOutputStream.short(v: Int) {
		write(v and 0xFF); write((v shr 8) and 0xFF)
	}
}
