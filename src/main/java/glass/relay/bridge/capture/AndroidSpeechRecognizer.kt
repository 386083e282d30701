/*
 * Feeds audio from the glasses, decoded to 16-bit PCM, to the platform speech recogniser through a
 * pipe. start opens the pipe and recogniser, append writes frames into it, and finish closes the
 * write end and waits for the listener to complete a shared deferred before releasing everything.
 * cancel completes that deferred as Cancelled. Partial results are collected so the best one can
 * be passed to onPartial, and used as the answer when the final result has no text.
 */
package glass.relay.bridge.capture

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import glass.relay.bridge.diagnostics.BridgeLog
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidSpeechRecognizer(
    private val context: Context,
    private val decoder: AudioDecoding = PassthroughPcm(),
    private val onPartial: (String) -> Unit = {},
) : SpeechRecognizing {

    // True only on API 33 or later with a recognition service available; start uses check, so it
    // throws IllegalStateException otherwise.
    fun isSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            SpeechRecognizer.isRecognitionAvailable(context)

    private var recognizer: SpeechRecognizer? = null

    private var pipe: OutputStream? = null

    private var readEnd: ParcelFileDescriptor? = null

    // One deferred per turn, completed by the listener or by cancel; a CompletableDeferred ignores
    // later completions, so the first outcome wins.
    private var result: CompletableDeferred<Outcome>? = null

    // Last text handed to onPartial, compared through RecognitionPolicy.shouldEmit before a new
    // partial is passed on.
    private var lastEmitted = ""

    private val partials = mutableListOf<String>()

    @Throws(IOException::class)
    override fun start() {
        check(isSupported()) {
            "speech recognition needs Android 13 or later on this path: the " +
                "glasses' audio has to be handed to the recogniser, and older " +
                "versions only let it open the phone's own microphone"
        }
        // Tears down any earlier turn first and completes its deferred as Cancelled, so only one
        // recogniser and pipe are alive at a time.
        cancel()
        val pipe = ParcelFileDescriptor.createPipe()
        val read = pipe[0]
        readEnd = read
        val write = pipe[1]
        // The recogniser reads pipe[0]; the write end is kept wrapped so that closing the stream
        // also closes its descriptor, which gives the reader end of file.
        this.pipe = ParcelFileDescriptor.AutoCloseOutputStream(write)

        val done = CompletableDeferred<Outcome>().also { result = it }
        partials.clear()
        lastEmitted = ""

        val speech = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = speech
        speech.setRecognitionListener(listener(done))
        speech.startListening(intentFor(read))
    }

    /**
     * Recognise the stream we are given, not the microphone.
     *
     * Without EXTRA_AUDIO_SOURCE the recogniser listens to the handset's own
     * mic.
     */
    private fun intentFor(read: ParcelFileDescriptor): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, read)
            putExtra(
                RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
            )
            // Rate and channel count come from the decoder, so they must describe the PCM that
            // toPcm16 produces.
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, decoder.sampleRateHz)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, decoder.channelCount)
        }

    private fun listener(done: CompletableDeferred<Outcome>) = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onPartialResults(results: Bundle?) {
            val heard = firstOf(results) ?: return
            partials += heard
            val text = RecognitionPolicy.best(partials)
            if (RecognitionPolicy.shouldEmit(lastEmitted, text)) {
                lastEmitted = text
                onPartial(text)
            }
        }

        override fun onResults(results: Bundle?) {
            // When the final bundle has no text, the best partial heard so far is used instead.
            val text = firstOf(results) ?: RecognitionPolicy.best(partials)
            done.complete(Outcome.Heard(text.trim()))
        }

        override fun onError(error: Int) {
            val outcome = RecognitionPolicy.fromAndroidError(error)
            // Only Unavailable outcomes are logged, but every error still completes the turn.
            if (outcome is Outcome.Unavailable) {
                BridgeLog.w(TAG, "speech recognition: ${outcome.reason}")
            }
            done.complete(outcome)
        }
    }

    private fun firstOf(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    override fun append(frame: AudioFrame) {
        val out = pipe ?: return
        val bytes = decoder.toPcm16(frame)
        // Frames the decoder cannot turn into PCM are logged and dropped, never written.
        if (bytes == null) {
            BridgeLog.e(TAG, "dropped ${frame.format} frame ${frame.sequence}: no decoder for it")
            return
        }
        try {
            out.write(bytes)
        } catch (error: Exception) {
            BridgeLog.d(TAG, "audio pipe closed mid-turn: ${error.message}")
            // Once a write fails the pipe is forgotten, so later frames return early without
            // writing.
            closePipe()
        }
    }

    override suspend fun finish(): String {
        // With no turn open, for example after cancel, finish returns empty text at once.
        val done = result ?: return ""
        closePipe()
        // Suspends on the IO dispatcher until onResults, onError or cancel completes the deferred.
        val outcome = withContext(Dispatchers.IO) { done.await() }
        release()
        // Unavailable and Cancelled both read as hearing nothing.
        return when (outcome) {
            is Outcome.Heard -> outcome.text
            is Outcome.Unavailable -> ""
            Outcome.Cancelled -> ""
        }
    }

    override fun cancel() {
        result?.complete(Outcome.Cancelled)
        closePipe()
        release()
    }

    private fun closePipe() {
        runCatching { pipe?.close() }
        pipe = null
    }

    private fun release() {
        // cancel and destroy run inside runCatching, so a failing recogniser still has its fields
        // cleared.
        recognizer?.let {
            runCatching {
                it.cancel()
                it.destroy()
            }
        }
        recognizer = null
        runCatching { readEnd?.close() }
        readEnd = null
        result = null
    }

    private companion object {
        const val TAG = "RelayASR"
    }
}
