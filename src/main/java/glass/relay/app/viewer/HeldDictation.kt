package glass.relay.app.viewer

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.voice.DictationMic
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.DictationLease
import java.io.OutputStream
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Saying why a listen was refused. */
@Composable
internal fun dictationRefusal(sentence: DictationMic.Sentence) = when (sentence) {
    // This when is an expression with no else, so a new Sentence case will not compile until it
    // has a refusal string here.
    DictationMic.Sentence.NotAllowed -> stringResource(R.string.dictation_not_allowed)
    DictationMic.Sentence.Unavailable -> stringResource(R.string.dictation_unavailable)
    DictationMic.Sentence.Busy -> stringResource(R.string.dictation_busy)
}

/** Dictation held for as long as a press lasts: it listens while the press is down and hands back what was heard
 *  when it comes up. It takes the microphone only for that press and gives it back when the press ends. */
internal class HeldDictation(private val app: RelayApplication) {

    private var hold = DictationMic.Hold()
    private var lease: DictationLease? = null
    private var alongside = false
    private var finishing: CompletableDeferred<String>? = null
    @Volatile
    private var pipe: OutputStream? = null
    private var recognizer: SpeechRecognizer? = null
    /** The read end of the current pipe, kept so it can be closed once the recogniser is done with it. */
    private var reader: ParcelFileDescriptor? = null

    /** The wake-word listener's ticket while dictation listens beside it. */
    private var ticket: Int? = null

    var listening by mutableStateOf(false)
        private set
    var level by mutableFloatStateOf(0f)
        private set
    var heard by mutableStateOf("")
        private set
    var refusal by mutableStateOf<DictationMic.Sentence?>(null)
        private set

    /** The phrase so far, joined in case the recogniser ends the turn and the press is still down. */
    private var said = ""

    /** Remembers that the microphone permission has been asked for. */
    fun askedForMicrophone() {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ASKED, true).apply()
    }

    /** True when granted, false when asked before and not granted, null when never asked. */
    private fun stillAllowed(): Boolean? = when {
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> true
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ASKED, false) -> false
        else -> null
    }

    /** A press went down. [voiceOpen] is whether the voice listener is open; [askPermission] asks the user for the
     *  microphone and answers whether it was granted. */
    suspend fun start(voiceOpen: Boolean, askPermission: suspend () -> Boolean) {
        // A null from hold.down() leaves the state of the running press untouched.
        val (next, id) = hold.down() ?: return
        hold = next
        heard = ""
        said = ""
        refusal = null
        level = 0f
        val owner = PhoneMic.owner(app)
        PhoneMic.refresh(app, voiceOpen)
        val hands = SpeechRecognizer.isRecognitionAvailable(app)
        var choice = DictationMic.decide(voiceOpen, stillAllowed(), hands, owner.current)
        if (choice == DictationMic.Decision.AskPermission) {
            val granted = askPermission()
            // The press may have ended while the question was up.
            if (!hold.wants(id)) return
            choice = DictationMic.decide(voiceOpen, granted, hands, owner.current)
        }
        val usable = (choice as? DictationMic.Decision.Take)?.way

        if (usable == null) {
            // Anything other than Take or Refuse counts as not allowed.
            val refused = (choice as? DictationMic.Decision.Refuse)?.why ?: DictationMic.Refusal.NotAllowed
            end(refused)
            return
        }
        var way = usable
        var sink: ParcelFileDescriptor? = null
        if (way == DictationMic.Way.Alongside) {
            sink = openAlongside()
            // Without a pipe the dictation takes the microphone for itself.
            if (sink == null) way = DictationMic.fallback(way) ?: DictationMic.Way.Own
        }
        if (way == DictationMic.Way.Own) {
            // A microphone in use by the hands-free or phone side is given a moment to step aside.
            val needsSettling = owner.current.handsFreeMicrophone || owner.current.phoneMicrophone
            val taken = DictationLease(owner)
            try {
                taken.take(DictationMic.Way.Own)
                lease = taken
            } catch (e: Exception) {
                Diag.w(TAG, "no microphone: ${e.message}")
                close()
                end(DictationMic.Refusal.Busy)
                return
            }
            // Runs after the lease is taken so the other side has released the microphone before
            // the recogniser opens it.
            if (needsSettling) delay(STEP_ASIDE_MS)
        }

        // The press may have ended during the permission question, the lease or the delay.
        if (!hold.wants(id)) { close(); return }

        if (!listen(sink, id)) {
            close()
            end(DictationMic.Refusal.Unavailable)
            return
        }
        // The press may have come up while the recogniser was starting; a null here means nobody
        // waits for this turn, so it is torn down without marking it as listening.
        val heardWay = hold.opened(way, id)
        if (heardWay == null) { cancelRecognizer(); close(); return }
        hold = heardWay
        listening = true
        Diag.i(TAG, "listening, ${if (way == DictationMic.Way.Own) "its own microphone" else "beside the open one"}")
    }

    /** The press came up: stops listening and returns what was heard, waiting a little for the final result. */
    suspend fun stop(): String {
        hold = hold.up().first
        listening = false
        level = 0f

        val engine = recognizer
        if (engine == null) {
            close()
            return heard
        }
        val gave = CompletableDeferred<String>()
        finishing = gave
        // Closing the writer first gives the recogniser end of input on the pipe before it is
        // asked to stop.
        closePipe()
        runCatching { engine.stopListening() }
        // Waits at most FINISH_MS (2.5 s) for the final result; on timeout the last partial text
        // in heard is returned instead.
        val text = withTimeoutOrNull(FINISH_MS) { gave.await() } ?: heard
        finishing = null
        cancelRecognizer()
        close()
        // A final result that came back empty still leaves the last partial text to return.
        return text.ifEmpty { heard }
    }

    /** Gives everything up at once and drops what was heard. */
    fun cancel() {
        hold = hold.up().first
        listening = false
        level = 0f
        // Releases a stop() still waiting for the final result.
        finishing?.complete("")
        finishing = null
        cancelRecognizer()
        close()
        heard = ""
    }

    private fun listen(sink: ParcelFileDescriptor?, id: Int): Boolean {
        // One recogniser is kept across the turns of a press and made only when none exists.
        val engine = recognizer ?: try {
            SpeechRecognizer.createSpeechRecognizer(app).also { recognizer = it }
        } catch (e: Exception) {
            Diag.w(TAG, "could not make a recogniser: ${e.message}")
            return false
        }
        engine.setRecognitionListener(listener(id))
        return try {
            engine.startListening(intent(sink))
            true
        } catch (e: Exception) {
            Diag.w(TAG, "could not listen: ${e.message}")
            false
        }
    }

    /** Listen again when the recogniser ends the turn under a press still down. */
    private fun again(id: Int) {
        // Each turn beside the wake-word listener reads from its own pipe; newPipe closes the
        // previous writer.
        val sink = if (alongside) newPipe() else null
        if (alongside && sink == null) { failed(); return }
        if (!listen(sink, id)) failed()
    }

    private fun intent(source: ParcelFileDescriptor?): Intent {
        val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
            .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
            .putExtra("android.speech.extra.LANGUAGE", Locale.getDefault().toLanguageTag())
            .putExtra("android.speech.extra.PARTIAL_RESULTS", true)
            .putExtra("android.speech.extra.PREFER_OFFLINE", true)
            .putExtra("calling_package", app.packageName)
            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 10000L)
        // Pipe input needs API 33; openAlongside never opens one below that.
        if (source != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Audio fed through the pipe: 16-bit PCM, 16 kHz, mono.
            intent.putExtra("android.speech.extra.AUDIO_SOURCE", source)
            intent.putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", 2)
            intent.putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", 16000)
            intent.putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
        }
        return intent
    }

    private fun listener(id: Int) = object : RecognitionListener {
        override fun onPartialResults(results: Bundle?) {
            if (hold.wants(id)) {
                val partial = first(results)
                // Partials replace one another, so each is joined onto the finished turns without
                // being kept in said.
                if (partial != null) heard = joined(said, partial)
            }
        }

        override fun onResults(results: Bundle?) {
            // Each finished turn is added to said, so text from earlier turns under the same press
            // is kept when listening restarts.
            said = joined(said, first(results) ?: "")
            heard = said
            val done = finishing
            // Once stop() is waiting, the result is handed over and no new turn is started.
            if (done != null) {
                done.complete(said)
                return
            }
            if (hold.wants(id)) again(id)
        }

        override fun onError(error: Int) {
            level = 0f
            val done = finishing
            if (done != null) {
                // Falls back to heard so a last partial is not lost when the turn ends in an
                // error.
                done.complete(said.ifEmpty { heard })
                return
            }
            // Silence or nothing recognised while the press is still down starts a new turn; any
            // other error gives up.
            if (hold.wants(id) && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                again(id)
                return
            }
            if (hold.wants(id)) failed()
        }

        override fun onRmsChanged(rmsdB: Float) {
            // Maps roughly -2..10 dB onto 0..1: -2 gives 0, 4 gives 0.5, 10 and above give 1.
            if (listening) level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        }

        override fun onBeginningOfSpeech() {}

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {}

        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onReadyForSpeech(params: Bundle?) {}
    }

    private fun failed() {
        val (next, was) = hold.up()
        hold = next
        // The hold was already up, so there is nothing to give back. What was heard is kept for
        // stop() to return.
        if (was == null) return
        Diag.i(TAG, "the microphone stopped under the hold; given back with what was heard")
        listening = false
        level = 0f
        cancelRecognizer()
        close()
    }

    private fun cancelRecognizer() {
        val engine = recognizer ?: return
        recognizer = null
        runCatching { engine.cancel() }
        runCatching { engine.destroy() }
    }

    /** Listens beside the wake-word listener, which feeds its samples into a pipe read by the recogniser. */
    private fun openAlongside(): ParcelFileDescriptor? {
        // The recogniser takes audio from a file descriptor only from API 33 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        val source = newPipe() ?: return null
        val id = app.wakeWord.listenAlongside { samples -> write(samples) }
        if (id == null) {
            closePipe()
            runCatching { source.close() }
            return null
        }
        ticket = id
        alongside = true
        return source
    }

    private fun newPipe(): ParcelFileDescriptor? = runCatching {
        closePipe()
        runCatching { reader?.close() }
        reader = null
        val (read, write) = ParcelFileDescriptor.createPipe()
        pipe = ParcelFileDescriptor.AutoCloseOutputStream(write)
        reader = read
        read
    }.getOrNull()

    /** Writes the samples into the pipe as little-endian 16-bit PCM. */
    private fun write(samples: ShortArray) {
        val out = pipe ?: return
        val bytes = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            val s = samples[i].toInt()
            // Low byte first: a sample of -2 becomes 0xFE then 0xFF.
            bytes[i * 2] = (s and 0xff).toByte()
            bytes[i * 2 + 1] = (s shr 8 and 0xff).toByte()
        }
        try {
            out.write(bytes)
        } catch (e: Exception) {
            // Only the failing stream is dropped; newPipe may already have put a fresh one in its
            // place.
            if (pipe === out) pipe = null
            runCatching { out.close() }
        }
    }

    private fun closePipe() {
        val out = pipe ?: return
        pipe = null
        runCatching { out.close() }
    }

    private fun close() {
        // Stops the wake-word feed before the pipe closes, then gives the lease back; safe to call
        // when none of these were taken.
        ticket?.let { app.wakeWord.stopListeningAlongside(it) }
        ticket = null
        alongside = false
        closePipe()
        runCatching { reader?.close() }
        reader = null
        lease?.giveBack()
        lease = null
    }

    private fun end(why: DictationMic.Refusal) {
        hold = hold.up().first
        refusal = why.sentence
        Diag.i(TAG, "not listening: $why")
    }

    private fun first(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Trims both sides and drops empty ones: joined(" hi ", "") is "hi", joined("hi", "there") is
     * "hi there".
     */
    private fun joined(a: String, b: String): String =
        listOf(a.trim(), b.trim()).filter { it.isNotEmpty() }.joinToString(" ")

    private companion object {
        const val ASKED = "microphone.asked"
        const val FINISH_MS = 2500L
        const val PREFS = "relay.dictation"
        const val STEP_ASIDE_MS = 150L
        const val TAG = "RelayDictation"
    }
}
