package glass.relay.app.voice

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.voice.GlassesMicEcho
import glass.relay.bridge.voice.HandsFreeRoute
import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.MicrophoneAccepted
import glass.relay.bridge.voice.MicrophoneSource
import glass.relay.bridge.voice.PhoneMicCanceller
import glass.relay.bridge.voice.VoiceMicrophone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The phone microphone. Reads 16 kHz mono 16-bit PCM in **1280-byte chunks** (40 ms) through the
 * voice-communication source, with the platform echo canceller when the device has one and, when
 * [PhoneMicCanceller] chooses it, the software canceller in [softwareEcho].
 */
class PhoneMicrophone(
    private val context: Context,
) : VoiceMicrophone {

    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    /** Sets the level from a value measured elsewhere, clamped to 0..1. */
    fun measured(value: Float) {
        _level.value = value.coerceIn(0f, 1f)
    }

    @Volatile private var record: AudioRecord? = null
    private var reader: Thread? = null
    private var echo: AcousticEchoCanceler? = null
    @Volatile private var refused: MicrophoneSource? = null

    /** The headset route a call must open on; null for a capture without one. */
    @Volatile var headset: HeadsetRoute? = null

    /** Whether the capture is for the phone's own conversation, on its built-in microphone. */
    @Volatile var phoneItself: Boolean = false

    override val refusal: MicrophoneSource? get() = refused
    private var noise: NoiseSuppressor? = null

    /** The software canceller to put in the capture path when [PhoneMicCanceller] chooses it. */
    @Volatile var softwareEcho: GlassesMicEcho? = null

    /** The software canceller the current capture runs through; null when there is none. */
    @Volatile private var activeEcho: GlassesMicEcho? = null

    /** Whether the software canceller in the current capture is cancelling. */
    override val cancelling: Boolean get() = activeEcho?.isCancelling() == true

    override fun start(sink: (MicChunk) -> Unit): VoiceMicrophone.Echo? {
        // Releases any earlier capture and closes its headset before a new one opens.
        stop()
        // An earlier refusal must not outlive a new attempt.
        refused = null

        // A headset route that will not open refuses the call with its own reason.
        val headset = this.headset
        val opened = headset?.open()
        if (opened == null && headset != null) {
            refused = headset.refusal
            return null
        }

        // The headset's input when it gave one; otherwise the built-in microphone for the phone's own call.
        val preferred = opened?.input ?: if (headset == null && phoneItself) phoneMic() else null

        val echo = record(sink, preferred)
        // The headset opened above is closed again when the capture itself fails.
        if (echo == null) { headset?.close(); return null }

        // The phone's own conversation must have opened on a source it accepts.
        if (headset == null && phoneItself) {
            val heard = record?.routedDevice?.let {
                HandsFreeRoute.source(HeadsetDevices.port(it))
            } ?: MicrophoneSource.Phone
            if (!MicrophoneAccepted.PhoneItself.accepts(heard)) {
                Diag.w(TAG, "refused — the phone's own conversation opened on $heard")
                // stop() runs first, so the refusal set here survives, because stop() never clears
                // it.
                stop(); refused = heard; return null
            }
        }

        // A headset call must have opened on the device the route accepts.
        if (headset != null) {
            val heard = headset.source(record?.routedDevice)
            if (!headset.accepts(heard)) {
                Diag.w(TAG, "refused — the call opened on $heard, not the glasses")
                stop(); refused = heard; return null
            }
            Diag.i(TAG, "open on $heard")
        }
        return echo
    }

    /** The phone's built-in microphone, if the system lists one. */
    private fun phoneMic(): AudioDeviceInfo? {
        val mgr = context.getSystemService(AudioManager::class.java) ?: return null
        return mgr.getDevices(AudioManager.GET_DEVICES_INPUTS)?.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
        }
    }

    /** Updates the level from a chunk's own bytes. */
    fun measure(chunk: MicChunk) { _level.value = rms(chunk.data) }

    private fun record(
        sink: (MicChunk) -> Unit,
        preferred: AudioDeviceInfo?,
    ): VoiceMicrophone.Echo? {
        val min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        val r = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, CHUNK_BYTES * 4),
            )
        } catch (e: Exception) {
            Diag.w(TAG, "the microphone would not open: ${e.message}")
            return null
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return null }

        // Pin the capture to the preferred microphone before effects attach to its session.
        if (preferred != null) r.preferredDevice = preferred

        val session = r.audioSessionId
        val cancelled = if (AcousticEchoCanceler.isAvailable()) {
            this.echo = AcousticEchoCanceler.create(session)?.apply { enabled = true }
            // Counts as cancelled only if the platform canceller was created and actually enabled.
            this.echo?.enabled == true
        } else false
        val residualPath = PhoneMicCanceller.choose(cancelled, softwareEcho != null)
        val echo = if (residualPath == PhoneMicCanceller.Software) softwareEcho else null
        // The software canceller starts fresh for each capture.
        echo?.reset()
        activeEcho = echo
        if (residualPath.suppressesNoise && NoiseSuppressor.isAvailable()) {
            noise = NoiseSuppressor.create(session)?.apply { enabled = true }
        }

        try { r.startRecording() } catch (e: Exception) {
            Diag.w(TAG, "the microphone would not start: ${e.message}"); r.release(); releaseEffects(); return null
        }
        // Recording can fail to begin without throwing, so the state is checked too.
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            r.release(); releaseEffects(); return null
        }
        record = r
        reader = Thread({
            val buf = ByteArray(CHUNK_BYTES)
            // The reader exits once stop() clears record or a later start replaces it, so each
            // thread only reads from the AudioRecord it was started with.
            while (record === r) {
                val n = r.read(buf, 0, buf.size)
                if (n > 0) {
                    // The buffer is reused on the next read, so each chunk gets its own copy of
                    // exactly the n bytes read.
                    val pcm = buf.copyOf(n)
                    // Both the sent chunk and the meter read the cleaned stream.
                    val (out, residual) = echo?.processMeasured(pcm) ?: (pcm to null)
                    _level.value = rms(out)
                    sink(MicChunk(out, "pcm16", 16000, residual))
                }
                else if (n < 0) break
            }
        }, "relay-voice-mic").apply { isDaemon = true; start() }
        Diag.i(TAG, "microphone open, echo cancelled=$cancelled" +
            if (echo != null) ", the software canceller in the path" +
                " (${if (echo.hasEngine) "AEC3" else "no engine"})" else "")
        return VoiceMicrophone.Echo(cancelled)
    }

    override fun stop() {
        val r = record
        // Clearing record before stopping ends the reader loop; the join below waits at most 200
        // ms for it.
        record = null
        headset?.close()
        if (r == null) return
        try { r.stop() } catch (_: Exception) {}
        reader?.join(200)
        reader = null
        r.release()
        releaseEffects()
        _level.value = 0f
    }

    /** Lets go of the platform echo canceller and noise suppressor attached to the capture. */
    private fun releaseEffects() {
        echo?.release(); echo = null
        noise?.release(); noise = null
    }

    private companion object {
        const val TAG = "RelayVoice"
        /**
         * 1280 bytes is 640 samples, and 640 / 16000 Hz = 0.04 s.
         */
        const val CHUNK_BYTES = 1280                // 40 ms @ 16 kHz

        // 16-bit samples. RMS over little-endian pairs, normalized to 0-1 — good enough to drive a meter.
        fun rms(pcm: ByteArray): Float {
            var sum = 0.0; val n = pcm.size / 2
            if (n == 0) return 0f
            for (i in 0 until n) {
                // The low byte is masked to unsigned and the high byte keeps its sign through shl
                // 8, giving a signed 16-bit sample.
                val s = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
                sum += s.toDouble() * s
            }
            // Dividing by 32768 maps full scale to about 1.0; a constant -32768 would give exactly
            // 1.0, and the clamp caps it there.
            return (kotlin.math.sqrt(sum / n) / 32768.0).toFloat().coerceIn(0f, 1f)
        }
    }
}
