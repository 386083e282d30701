package glass.relay.app.wake

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import glass.relay.app.telemetry.Diag
import glass.relay.app.voice.HeadsetDevices
import glass.relay.app.voice.HeadsetRoute
import glass.relay.bridge.calls.PhoneCallWatch
import glass.relay.bridge.diagnostics.AudioEvents
import glass.relay.bridge.voice.GlassesHeadsets
import glass.relay.bridge.voice.MicrophoneSource
import glass.relay.bridge.wake.WakeAudioSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Wake audio heard through the glasses over the call route.
 *
 * Opening switches the phone to [AudioManager.MODE_IN_COMMUNICATION], holds
 * the glasses as the call device and records from them; closing gives the
 * previous mode back. A silenced recorder, a changed device list or a mode
 * change is reported through [events].
 */
class CallWakeSource(context: Context, private val pairedGlasses: () -> String?) :
    WakeAudioSource {

    private val audio = context.getSystemService(AudioManager::class.java)
    private val route = HeadsetRoute(context, pairedGlasses)
    private val main = Handler(Looper.getMainLooper())

    override var events: WakeAudioSource.Events? = null

    @Volatile private var record: AudioRecord? = null
    private var reader: Thread? = null
    private var devices: AudioDeviceCallback? = null
    private var recordings: AudioManager.AudioRecordingCallback? = null
    private var modes: AudioManager.OnModeChangedListener? = null
    private var modeExecutor: ExecutorService? = null
    private var modeBefore: Int? = null
    private var preferred: AudioDeviceInfo? = null
    private var routeUp = false

    init {
        route.onLost = { events?.lost() }
    }

    /** True when the paired glasses are offered among the headset ports. */
    override fun available(): Boolean =
        GlassesHeadsets.offered(HeadsetDevices.ports(audio), pairedGlasses()).isNotEmpty()

    override fun open(sink: (ShortArray) -> Unit): Boolean {
        // A reopen first stops any running recorder, so two reader threads never feed the sink at
        // once.
        stopRecorder()
        watch()

        // This is kept only on the first open, so a reopen while already in communication mode
        // still restores the mode from before that first open.
        if (modeBefore == null) modeBefore = audio.mode
        if (audio.mode != AudioManager.MODE_IN_COMMUNICATION) {
            @Suppress("DEPRECATION")
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
        }

        // Without the glasses held as the call device the recorder would take
        // the phone microphone, so refuse to arm.
        val set = route.open()
        if (set == null) {
            Diag.w(TAG, "the call would not go on the glasses: ${route.refusal}")
            routeUp = false
            // The route never came up, so the mode is handed back here and routeUp stays false,
            // which keeps close() from closing the route.
            giveBackMode()
            return false
        }
        routeUp = true
        preferred = set.input

        // close() undoes the route, the mode and the listeners that open() set up.
        val opened = recorder() ?: run { close(); return false }
        // Only a recorder routed to the glasses is accepted.
        val source: MicrophoneSource = route.source(opened.routedDevice)
        if (!route.accepts(source)) {
            Diag.w(TAG, "refused — the recorder opened on $source, not the glasses")
            // The recorder is not yet in record, so stopRecorder() inside close() cannot release
            // it and it is released here.
            opened.release()
            close()
            return false
        }
        // This must be set before the thread starts, because read() loops only while record is
        // this recorder and would otherwise exit at once.
        record = opened
        reader = Thread({ read(opened, sink) }, "relay-wake-mic").apply { isDaemon = true }.also { it.start() }
        Diag.i(TAG, "listening on $source")
        return true
    }

    /**
     * Pausing keeps the route, the mode and the listeners, so only the recorder needs to be opened
     * again.
     */
    override fun pause() = stopRecorder()

    override fun close() {
        stopRecorder()
        if (routeUp) route.close()
        routeUp = false
        preferred = null
        giveBackMode()
        unwatch()
    }

    /**
     * A started 16 kHz mono recorder, or null.
     *
     * A voice-communication source rather than MIC, so it follows the call
     * route the glasses are held on.
     */
    private fun recorder(): AudioRecord? {
        val minimum = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when this format is unsupported.
        if (minimum <= 0) return null
        return try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, CHUNK_BYTES * 8),
            )
        } catch (t: Exception) {
            Diag.w(TAG, "the recorder would not open: ${t.message}")
            null
        }?.also { recorder ->
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                recorder.release()
                return null
            }
            // The preferred device is set before startRecording, so recording starts on the
            // glasses' input.
            preferred?.let { recorder.setPreferredDevice(it) }
            try {
                recorder.startRecording()
            } catch (t: Exception) {
                Diag.w(TAG, "the recorder would not start: ${t.message}")
                recorder.release()
                return null
            }
            // startRecording can return without throwing and still not be recording.
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.release()
                return null
            }
        }
    }

    /** Read in chunks while this recorder is the current one, until a read fails. */
    private fun read(recorder: AudioRecord, sink: (ShortArray) -> Unit) {
        val chunk = ShortArray(CHUNK_SAMPLES)
        // stopRecorder clears record, so this loop ends after the read that is in progress.
        while (record === recorder) {
            val read = recorder.read(chunk, 0, chunk.size)
            if (read < 0) {
                // A failed read the caller did not ask for is reported, so it does not wait on chunks.
                if (record === recorder) { Diag.w(TAG, "the recorder stopped with read error $read"); events?.lost() }
                return
            }
            // The chunk array is reused, so each sink call gets its own copy of only the samples
            // read.
            if (read > 0) sink(chunk.copyOf(read))
        }
    }

    private fun stopRecorder() {
        val recorder = record ?: return
        // record is cleared before stop, so the reader loop sees the change and exits.
        record = null
        try {
            recorder.stop()
        } catch (_: Exception) {
            // Released below either way.
        }
        // The wait is capped at 200 ms, so a stuck read cannot hang pause or close.
        reader?.join(200)
        reader = null
        recorder.release()
    }

    /** Return the mode only if it is still ours, and nothing else is holding it. */
    private fun giveBackMode() {
        val previous = modeBefore ?: return
        // Clearing this makes a second call do nothing until the next open.
        modeBefore = null
        // If another party changed the mode or a HeadsetRoute is still held, the current mode is
        // left alone.
        if (audio.mode == AudioManager.MODE_IN_COMMUNICATION && !HeadsetRoute.anyHeld()) {
            @Suppress("DEPRECATION")
            audio.mode = previous
        }
    }

    private fun watch() {
        if (devices == null) {
            devices = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) = events?.devicesChanged() ?: Unit
                override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) = events?.devicesChanged() ?: Unit
            }.also { audio.registerAudioDeviceCallback(it, main) }
        }

        // Our recorder being silenced means something else took the microphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recordings == null) {
            recordings = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                    // Only our own recorder's session counts, and nothing is reported while no
                    // recorder is open.
                    val own = record ?: return
                    val silenced = configs?.firstOrNull { it.clientAudioSessionId == own.audioSessionId }?.isClientSilenced
                    if (silenced == true) events?.interrupted(true)
                }
            }.also { audio.registerAudioRecordingCallback(it, main) }
        }

        // A mode change is checked for whether a phone call is in progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modes == null) {
            // This listener runs on its own single thread, not on the main handler.
            modes = AudioManager.OnModeChangedListener { mode ->
                val inProgress = PhoneCallWatch.inProgress(mode)
                AudioEvents.interrupted(inProgress, AudioEvents.Why.Call)
                events?.interrupted(inProgress)
            }.also { audio.addOnModeChangedListener(Executors.newSingleThreadExecutor().also { e -> modeExecutor = e }, it) }
        }
    }

    private fun unwatch() {
        devices?.let { audio.unregisterAudioDeviceCallback(it) }
        devices = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) recordings?.let { audio.unregisterAudioRecordingCallback(it) }
        recordings = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) modes?.let { audio.removeOnModeChangedListener(it) }
        modes = null
        modeExecutor?.shutdown()
        modeExecutor = null
    }

    companion object {
        const val TAG = "RelayWake"
        // One chunk of 16-bit mono audio, in samples and in bytes.
        const val CHUNK_SAMPLES = 1280
        /**
         * 1280 samples take 80 ms at 16 kHz, which is 2560 bytes. The recorder buffer is at least
         * 8 chunks, which is 20480 bytes or 640 ms.
         */
        const val CHUNK_BYTES = CHUNK_SAMPLES * Short.SIZE_BYTES
    }
}
