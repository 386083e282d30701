package glass.relay.bridge.voice

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Keeps the brain's spoken answers on a shelf as timestamped files.
 *
 * PCM pieces are joined as they arrive and sealed into one WAV file per answer. A whole
 * answer that arrives as one file is kept in its own container. The answer's text, when
 * there is any, is kept beside the audio.
 */
class AnswerArchive(
    private val shelf: AnswerShelf,
    private val wallMs: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    // Guards enabled, overflowed, rate, text and pcm; onKept is always called outside it.
    private val lock = Any()
    private var enabled = false
    private var overflowed = false

    private var rate = 24000
    private var text = ""
    private var pcm = ByteArrayOutputStream()

    /** Called with each answer that was just kept. */
    @Volatile
    var onKept: ((Record) -> Unit)? = null

    /** Turning it off mid-answer drops what is in hand. */
    var isOn: Boolean
        get() = synchronized(lock) { enabled }
        set(value) {
            val changed: Boolean
            val dropped: Boolean
            synchronized(lock) {
                changed = enabled != value
                enabled = value
                // Read before clearLocked empties pcm, so the log can say whether an answer was
                // dropped.
                dropped = pcm.size() > 0
                if (!value) clearLocked()
            }
            // The log runs outside the lock and only when the state really changed.
            if (changed) {
                log("RelayAnswers: keeping answers ${if (value) "on" else "off"}${if (!value && dropped) " — the answer in progress was dropped" else ""}")
            }
        }

    /**
     * Starts a new answer with its text, sealing whatever was in hand first.
     * Does nothing while off.
     */
    fun begin(text: String = "") {
        val sealed: Record?
        synchronized(lock) {
            if (!enabled) return
            sealed = if (pcm.size() > 0) sealLocked() else null
            this.text = text
            pcm = ByteArrayOutputStream()
            overflowed = false
        }
        // Delivered outside the lock, so onKept may call back into this archive.
        deliver(sealed)
    }

    fun write(slice: VoiceReplySlice) {
        synchronized(lock) {
            if (!enabled) return
            // Only raw 16-bit PCM is joined; slices in any other codec are skipped.
            if (slice.codec.isNotEmpty() && slice.codec != "pcm16") return
            if (slice.data.isEmpty()) return
            // The first slice of an answer fixes its rate; later slices' rates are not checked.
            if (pcm.size() == 0) rate = slice.playbackRate
            // A slice that would pass the limit is skipped whole, and the log line comes once per
            // answer.
            if (pcm.size() + slice.data.size > LIMIT_BYTES) {
                if (!overflowed) {
                    overflowed = true
                    log("RelayAnswers: this answer passed 14 MB — keeping what there is and dropping the rest")
                }
                return
            }
            pcm.write(slice.data)
        }
    }

    /** The answer is complete — no more is coming, and what is in hand has to be flushed. */
    fun finish() {
        // Null when off or empty, so finish with nothing in hand keeps nothing.
        val sealed = synchronized(lock) { sealLocked() }
        deliver(sealed)
    }

    /** Names of the kept answer files, newest first, without their text siblings. */
    fun kept(): List<String> =
        (shelf.names().filter { MARKER in it && !it.endsWith(".txt") }).sortedDescending()

    /** Clears the shelf of every file whose name carries the answer marker, and nothing else. */
    fun removeAll() {
        val ours = shelf.names().filter { MARKER in it }
        ours.forEach(shelf::remove)
        log("RelayAnswers: cleared ${ours.size} files")
    }

    /** Seals what is in hand into a WAV file; null when off or when nothing is in hand. */
    private fun sealLocked(): Record? {
        if (!enabled || pcm.size() == 0) return null
        val out = pcm.toByteArray()
        val words = text
        val rate = rate
        clearLocked()
        // Seconds are mono 16-bit samples over rate: 48,000 bytes at 24000 Hz is 24,000 samples,
        // 1.0 s. max(rate, 1) keeps a zero rate from dividing by zero.
        return save(Wav.file(out, rate), "wav", words, (out.size / 2).toDouble() / max(rate, 1))
    }

    private fun clearLocked() { pcm = ByteArrayOutputStream(); text = ""; overflowed = false }

    /**
     * Keeps a whole answer as one file, in the container its own bytes are in. Bytes whose
     * container cannot be named are not kept.
     */
    fun keep(blob: ByteArray, text: String) {
        if (!isOn || blob.isEmpty()) return
        val ext = AudioContainer.extension(blob)
        if (ext == null) {
            log("RelayAnswers: not keeping an answer in a container this build cannot name: ${blob.size} bytes")
            return
        }
        // The length is not read from a container, so seconds is 0.0.
        deliver(save(blob, ext, text, 0.0))
    }

    private fun save(bytes: ByteArray, ext: String, text: String, seconds: Double): Record? {
        val name = stamp(wallMs()) + MARKER
        if (!shelf.put(name, ext, bytes, AudioContainer.mime(ext))) {
            log("RelayAnswers: could not keep an answer")
            return null
        }
        // The audio's result decides the return; whether the text sibling was stored is not
        // checked.
        if (text.isNotEmpty()) shelf.put(name, "txt", text.toByteArray(), "text/plain")
        log("RelayAnswers: kept $name.$ext (${"%.1f".format(Locale.ROOT, seconds)}s, ${bytes.size / 1000} KB)")
        return Record(name, text, seconds)
    }

    /** What was just kept — the name is all it takes to get the file back. */
    data class Record(val name: String, val text: String, val seconds: Double)

    private fun deliver(record: Record?) {
        if (record != null) onKept?.invoke(record)
    }

    companion object {
        // Largest PCM kept for one answer: five minutes of 16-bit mono at 24 kHz.
        const val LIMIT_BYTES = 14_400_000

        // Every kept answer's name carries this; it tells answers apart from other files on
        // the shelf.
        const val MARKER = "-answer"

        /**
         * The fixed 17-digit pattern with Locale.ROOT keeps ASCII digits for sorting; the time is
         * local.
         */
        fun stamp(wallMs: Long): String =
            SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT)
                .apply { timeZone = TimeZone.getDefault() }
                .format(Date(wallMs))
    }
}
