package glass.relay.app.wake

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.wake.WakeAudioSource

// Wake audio from the phone's own microphone, read on a thread of its own.
class PhoneRouteWakeSource : WakeAudioSource {
    @Volatile
    private var record: AudioRecord? = null

    private var reader: Thread? = null

    override var events: WakeAudioSource.Events? = null

    /**
     * Always true; failures surface from open instead.
     */
    override fun available(): Boolean = true

    override fun open(sink: (ShortArray) -> Unit): Boolean {
        // Any earlier recorder is stopped first, so open can be called again without leaving one
        // running.
        stopRecorder()

        val floor = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (floor <= 0) return false

        // At least 20480 bytes: 10240 samples, 640 ms at 16 kHz.
        val r = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(floor, 20480),
            )
        } catch (e: Exception) {
            Diag.w(TAG, "the phone's recorder would not open: ${e.message}")
            return false
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return false
        }

        try {
            @Suppress("MissingPermission")
            r.startRecording()
        } catch (e: Exception) {
            r.release()
            return false
        }
        // startRecording can fail without throwing.
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            r.release()
            return false
        }

        record = r
        // The sink is called on this reader thread, not the caller's.
        reader = Thread({ read(r, sink) }, "relay-wake-phone").apply {
            isDaemon = true
            start()
        }
        Diag.i(TAG, "listening on this phone")
        return true
    }

    /**
     * Pause and close are the same stop; open can start again after either.
     */
    override fun pause() = stopRecorder()

    override fun close() = stopRecorder()

    private fun read(r: AudioRecord, sink: (ShortArray) -> Unit) {
        // 80 ms per read at 16 kHz.
        val buffer = ShortArray(1280)
        // Ends once stopRecorder clears record or a newer recorder replaces it.
        while (record === r) {
            val read = r.read(buffer, 0, buffer.size)
            if (read < 0) {
                Diag.w(TAG, "the phone's recorder stopped with read error $read")
                if (record === r) {
                    record = null
                    r.release()
                    // The caller is told the chunks stopped, so it does not wait on them.
                    events?.lost()
                }
                break
            }
            if (read == 0) continue
            // The buffer is copied because the next read reuses the one we
            // were handed.
            sink(buffer.copyOf(read))
        }
    }

    private fun stopRecorder() {
        // No-op when nothing is open, so pause followed by close is harmless.
        val r = record ?: return
        record = null
        // record goes to null first so the loop ends.
        try {
            r.stop()
        } catch (e: Exception) {}
        // Waits at most 200 ms for the reader.
        reader?.join(200)
        reader = null
        r.release()
    }
}

private const val TAG = "RelayWake"
