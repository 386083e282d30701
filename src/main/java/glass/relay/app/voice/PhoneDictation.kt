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
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.DictationEvent
import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.MicrophoneSource
import glass.relay.bridge.voice.VoiceDictation
import glass.relay.bridge.voice.VoiceMicrophone
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Dictation through the phone's speech recogniser.
 *
 * With a headset microphone, on Android 13 and up, the headset's audio is
 * written into a pipe that the recogniser reads instead of the phone's own
 * microphone.
 */
class PhoneDictation(
    private val context: Context,
    private val level: (Float) -> Unit = {},
    private val headset: VoiceMicrophone? = null,
) : VoiceDictation {
    private var recognizer: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())

    /** Why the last listen could not open the headset microphone. */
    @Volatile
    override var refusal: MicrophoneSource? = null
        private set

    /** Where the headset's PCM 16-bit samples go, besides the pipe. */
    @Volatile
    private var audio: ((ShortArray, Int) -> Unit)? = null

    /** Whether the microphone is ours, so the next question does not find it still held. */
    @Volatile
    private var headsetOpen = false

    /** Where the open channel's frames are written, for the recogniser to read. */
    @Volatile
    private var pipe: OutputStream? = null

    /** The read end handed to the current listen, closed on the main thread once it is over. */
    private var readEnd: ParcelFileDescriptor? = null

    override fun onAudio(handler: ((ShortArray, Int) -> Unit)?) {
        audio = handler
    }

    override fun listen(events: (DictationEvent) -> Unit): Boolean {
        // Cleared so a refusal from an earlier listen is not reported for this one.
        refusal = null

        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Diag.w(TAG, "no speech recogniser on this phone")
            return false
        }

        // The pipe first, so a headset microphone that will not open fails the listen.
        var source = openHeadsetPipe()
        // With a headset configured, a failed pipe fails the listen rather than falling back to
        // the phone's microphone. Below Android 13 this also fails, with refusal left null.
        if (headset != null && source == null) return false

        // SpeechRecognizer is created, driven and destroyed on the main thread.
        main.post {
            // The earlier listen's request has been sent by now, so its read end is no longer needed.
            closeRead()
            readEnd = source
            // The recogniser is kept across listens and only destroyed by stop().
            val s = recognizer ?: try {
                SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
            } catch (e: Exception) {
                Diag.w(TAG, "could not make a recogniser: ${e.message}")
                closeRead()
                events(DictationEvent.Stopped(SpeechRecognizer.ERROR_CLIENT))
                return@post
            }
            s.setRecognitionListener(listener(events))
            try {
                s.startListening(intent(source))
            } catch (e: Exception) {
                // The engine can refuse a request by throwing rather than by calling back.
                Diag.w(TAG, "could not listen: ${e.message}")
                closeRead()
                events(DictationEvent.Stopped(SpeechRecognizer.ERROR_CLIENT))
            }
        }
        // True means the request was queued. A failure to create or start the recogniser arrives
        // later as Stopped(ERROR_CLIENT).
        return true
    }

    override fun stop() {
        // The pipe is closed first, so chunks still arriving while the headset stops are dropped
        // by writeChunk.
        closePipe()
        if (headsetOpen) { headsetOpen = false; headset?.stop() }
        main.post { recognizer?.destroy(); recognizer = null; closeRead(); level(0f) }
    }

    /**
     * Start the headset streaming and open a pipe the recogniser reads instead of
     * the phone's microphone. The audio is written into the pipe as it arrives.
     *
     * Null when there is no headset, the phone is older than Android 13, or the
     * headset refused to start.
     */
    private fun openHeadsetPipe(): ParcelFileDescriptor? {
        val mic = headset ?: return null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null

        // The headset keeps streaming across listens; each listen only gets a fresh pipe.
        if (!headsetOpen) {
            val opened = mic.start { chunk -> writeChunk(chunk) }
            if (opened == null) {
                refusal = mic.refusal
                return null
            }
            headsetOpen = true
        }

        // Any earlier write end is closed so its recogniser sees end of stream.
        closePipe()

        // One end for us to write, one for the recogniser to read.
        val pipes = ParcelFileDescriptor.createPipe()
        val read = pipes[0]
        val write = pipes[1]

        // Closing this stream also closes the write descriptor.
        pipe = ParcelFileDescriptor.AutoCloseOutputStream(write)

        return read
    }

    private fun writeChunk(chunk: MicChunk) {
        // With no pipe a chunk is dropped entirely, and the audio handler is not called either.
        val p = pipe ?: return
        try {
            p.write(chunk.data)
            // Samples go to the handler only for pcm16 chunks, and only after the write succeeded.
            if (chunk.codec == "pcm16") audio?.invoke(samples(chunk.data), chunk.sampleRate)
        } catch (e: Exception) {
            // The recogniser has let go of the reading end.
            if (pipe === p) pipe = null
            try { p.close() } catch (_: Exception) {}
        }
    }

    private fun closeRead() {
        val r = readEnd ?: return
        readEnd = null
        try { r.close() } catch (_: Exception) {}
    }

    private fun closePipe() {
        val p = pipe ?: return
        // Cleared before closing, so a concurrent writeChunk finds no pipe rather than a closing
        // one.
        pipe = null
        try { p.close() } catch (_: Exception) {}
    }

    private fun intent(source: ParcelFileDescriptor?) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        .apply {
            // These extras only exist from Android 13, so without a pipe the recogniser uses its
            // own microphone.
            if (source == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@apply

            // The headset pipe carries 16 kHz mono PCM 16-bit.
            putExtra("android.speech.extra.AUDIO_SOURCE", source)
            putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT)
            putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", 16000)
            putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
        }

    private fun samples(bytes: ByteArray): ShortArray {
        // Little-endian pairs; an odd trailing byte is dropped, so 5 bytes give 2 samples.
        val out = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    /** Forwards partials, the final result, errors and the level to the caller. */
    private fun listener(events: (DictationEvent) -> Unit) = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        // Maps -2 dB to 0 and 10 dB to 1, so 4 dB gives 0.5; values outside that range are not
        // clamped.
        override fun onRmsChanged(rmsdB: Float) = level((rmsdB + 2f) / 12f)

        override fun onPartialResults(partialResults: Bundle?) {
            first(partialResults)?.let { events(DictationEvent.Partial(it)) }
        }

        override fun onResults(results: Bundle?) {
            level(0f)
            // Closing the pipe ends writes for a recogniser that has finished reading.
            closePipe()
            closeRead()
            // A missing or negative score counts as 0.
            val confidence = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
                ?.firstOrNull() ?: 0f
            // A missing or blank result is reported as an empty string.
            events(DictationEvent.Heard(first(results).orEmpty(), confidence.coerceAtLeast(0f)))
        }

        override fun onError(error: Int) {
            level(0f)
            closePipe()
            closeRead()
            events(DictationEvent.Stopped(error))
        }
    }

    private fun first(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.takeIf { it.isNotBlank() }

    private companion object {
        const val TAG = "RelayDictation"
    }
}
