package glass.relay.app.voice

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLanguage
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.LiveTextEngine
import glass.relay.bridge.voice.LiveTranscript
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.OutputStream
import java.util.Locale

/**
 * Live words for what the glasses hear, from this phone's on-device speech
 * engine.
 *
 * The last moment of sound is kept and given to the engine first once it
 * starts; every absorbed byte after that is written straight to the
 * engine's stream.
 */
class LiveTranscriber(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val preroll = ByteArrayOutputStream()
    private var pipe: OutputStream? = null
    private var recognizer: SpeechRecognizer? = null
    // The app's copy of the engine's read end, used on the main thread only.
    private var source: ParcelFileDescriptor? = null

    /**
     * Keeps the newest [PREROLL_BYTES] of audio and passes the bytes on to
     * the engine's stream, if one is open.
     */
    fun absorb(pcm: ByteArray) {
        val out: OutputStream?
        synchronized(lock) {
            preroll.write(pcm)
            // Drop the oldest bytes so only the newest PREROLL_BYTES stay. With 20000 bytes held,
            // bytes 800 to 20000 are kept. At the 16 kHz, 16-bit mono format given to the engine,
            // 19200 bytes is 0.6 s.
            if (preroll.size() > PREROLL_BYTES) {
                val bytes = preroll.toByteArray()
                val tail = bytes.copyOfRange(preroll.size() - PREROLL_BYTES, preroll.size())
                preroll.reset()
                preroll.write(tail)
            }
            // The stream is read under the lock but written outside it, so a blocked pipe write
            // never holds up start, finish or cancel.
            out = pipe
        }
        if (out != null) write(out, pcm)
    }

    /** Says whether live words for this language are possible, and in which locale. */
    fun engine(language: String?): Pair<LiveTextEngine, String?> {
        // The audio-source extras in the intent need Android 13, the same floor start uses.
        if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            return LiveTextEngine.UNAVAILABLE to null
        }
        // A locale for the device's own country is preferred. Without it the fallback is tried,
        // and with neither, live words are unavailable.
        val installed = LiveTranscript.locale(language, Locale.getDefault().country)
            ?: LiveTranscript.fallbackLocale(language)
            ?: return LiveTextEngine.UNAVAILABLE to null
        return LiveTextEngine.ALLOWED to installed
    }

    /** Guesses which languages the text is in, with a confidence per language code. */
    fun languages(text: String): Map<String, Float>? {
        // Null means no guess could be made: an old system, no classifier, or a failed detection.
        if (Build.VERSION.SDK_INT < 29) return null
        val classifier = classifier ?: return null
        return try {
            val detected = classifier.detectLanguage(TextLanguage.Request.Builder(text).build())
            buildMap {
                // Locales sharing a primary subtag fold into one key. The later hypothesis's score
                // replaces the earlier one.
                for (i in 0 until detected.localeHypothesisCount) {
                    val locale = detected.getLocale(i)
                    // keep only the primary subtag, folded to lower case
                    put(
                        locale.toLanguageTag().substringBefore('-').lowercase(),
                        detected.getConfidenceScore(locale),
                    )
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Begins printing what is heard. Does nothing below Android 13.
     */
    fun start(locale: String, onWords: (String) -> Unit) {
        if (Build.VERSION.SDK_INT < 33) return

        // The engine reads from one end of the pipe, the audio is written into the other.
        val read: ParcelFileDescriptor
        val write: ParcelFileDescriptor
        run {
            // Index 0 is the read end and index 1 the write end.
            val pair = ParcelFileDescriptor.createPipe()
            read = pair[0]
            write = pair[1]
        }
        // Closing this stream closes the write end, which the engine reads as the end of the
        // audio.
        val out = ParcelFileDescriptor.AutoCloseOutputStream(write)

        val keep: OutputStream?
        val head: ByteArray
        // The swap and the preroll snapshot happen under one lock. So each absorbed chunk is
        // either in head or goes to the new stream, after head.
        synchronized(lock) {
            keep = pipe
            head = preroll.toByteArray()
            // hand the kept preroll to the engine's stream; it fits in the empty pipe's buffer
            if (head.isNotEmpty()) write(out, head)
            pipe = out
        }
        // Closing the previous stream ends the input of the earlier session.
        if (keep != null) close(keep)

        // the recogniser is created and driven on the main thread
        main.post {
            recognizer?.destroy()
            releaseSource()
            source = read
            val built = try {
                SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            } catch (e: Exception) {
                Diag.w(TAG, "the recogniser did not start: ${e.message}")
                // Clear the field only if it still holds this stream, since a later start may
                // already have replaced it.
                synchronized(lock) { if (pipe === out) pipe = null }
                close(out)
                releaseSource()
                return@post
            }
            recognizer = built
            built.setRecognitionListener(listener(onWords))
            try {
                built.startListening(intent(locale, read))
            } catch (e: Exception) {
                Diag.w(TAG, "the recogniser did not start: ${e.message}")
                releaseSource()
            }
        }
    }

    /** Closes the engine's stream so it can reach the end of the speech. */
    fun finish() {
        // The preroll and the recogniser are kept. The engine finishes on end-of-stream and
        // onResults lets it go.
        val out: OutputStream?
        synchronized(lock) {
            out = pipe
            pipe = null
        }
        if (out == null) return
        close(out)
    }

    /** Drops the kept audio, closes the stream and lets the recogniser go. */
    fun cancel() {
        val out: OutputStream?
        synchronized(lock) {
            // The next start begins without audio from before the cancel.
            preroll.reset()
            out = pipe
            pipe = null
        }
        if (out != null) close(out)
        // The recogniser is destroyed on the main thread, where it was made.
        main.post {
            recognizer?.destroy()
            recognizer = null
            releaseSource()
        }
    }

    private fun releaseSource() {
        source?.let(::close)
        source = null
    }

    private fun write(out: OutputStream, bytes: ByteArray) {
        try {
            out.write(bytes)
        } catch (_: Exception) {
            // The stream is gone; stop writing to it and let its write end go.
            synchronized(lock) { if (pipe === out) pipe = null }
            close(out)
        }
    }

    private fun close(out: Closeable) {
        try {
            out.close()
        } catch (_: Exception) {
        }
    }

    /**
     * absorb must be fed audio in exactly this format, 16 kHz, 16-bit PCM, mono, or the engine
     * misreads it.
     */
    private fun intent(locale: String, source: ParcelFileDescriptor) =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, source)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
            .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)

    private fun listener(onWords: (String) -> Unit) = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            // The engine holds its own copy of the read end now.
            releaseSource()
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(results: Bundle?) {
            first(results)?.let(onWords)
        }

        override fun onResults(results: Bundle?) {
            first(results)?.let(onWords)
            recognizer?.destroy()
            recognizer = null
            releaseSource()
        }

        override fun onError(error: Int) {
            // A recogniser that reported an error is done.
            recognizer?.destroy()
            recognizer = null
            releaseSource()
        }
    }

    /**
     * Only the top hypothesis is passed on. Blank text is dropped, so onWords never gets it.
     */
    private fun first(results: Bundle?) = results
        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()
        ?.takeIf { it.isNotBlank() }

    /**
     * The classifier is looked up once and reused.
     */
    private val classifier: TextClassifier? by lazy {
        if (Build.VERSION.SDK_INT < 29) {
            null
        } else {
            context.getSystemService(TextClassificationManager::class.java)?.textClassifier
        }
    }

    companion object {
        private const val TAG = "RelayLiveText"

        /** The last moment of sound kept for the engine's start-up. */
        const val PREROLL_BYTES = 19200
    }
}
