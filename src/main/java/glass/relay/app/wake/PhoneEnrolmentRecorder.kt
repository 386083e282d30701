/*
 * Records an enrolment take from the phone microphone as 16 kHz mono 16-bit audio and hands every
 * read to a Takes, whose level it exposes. start opens and starts an AudioRecord, then runs a
 * daemon thread that reads for as long as the record field still points at that recorder. stop
 * clears the field, ends the recorder and returns everything captured as one array. A second start
 * ends the earlier recorder first, but the chunks already kept carry over until stop.
 */
package glass.relay.app.wake

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.wake.EnrolmentSource

import kotlinx.coroutines.flow.StateFlow

internal class PhoneEnrolmentRecorder : EnrolmentRecorder {
    private val takes = Takes()

    // Read by the capture thread to know when to stop.
    @Volatile private var record: AudioRecord? = null

    private var reader: Thread? = null

    override val source = EnrolmentSource.Phone

    override val level: StateFlow<Float> = takes.level

    override fun start(): Boolean {
        val floor = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for unsupported parameters.
        if (floor <= 0) return false

        val r = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(floor, 6400),
            )
        } catch (e: Exception) {
            Diag.w(TAG, "the microphone would not open: ${e.message}")
            return false
        }
        // A recorder can be constructed yet left uninitialised, and it is released so it does not
        // hold the microphone.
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

        // record is swapped before the old recorder is ended, so the old loop sees a different
        // recorder and exits. end joins the old reader because reader is not reassigned until the
        // next statement.
        val previous = record
        record = r
        if (previous != null) end(previous)
        reader = Thread(
            {
                val buffer = ShortArray(1280)
                while (record === r) {
                    val read = r.read(buffer, 0, buffer.size)
                    // A negative read ends the loop, but the recorder stays open until stop or the
                    // next start.
                    if (read < 0) break
                    if (read == 0) continue
                    // Copied, as the next read reuses the buffer.
                    takes.keep(buffer.copyOf(read))
                }
            },
            "relay-enrol-mic",
        ).apply {
            isDaemon = true
            start()
        }
        return true
    }

    override fun stop(): ShortArray {
        val r = record
        record = null
        if (r != null) {
            end(r)
            reader = null
        }
        // Called with nothing recording, stop still drains whatever the takes hold, possibly an
        // empty array.
        return takes.take()
    }

    private fun end(r: AudioRecord) {
        // Stopped so that a blocking read returns and the loop can end.
        try {
            r.stop()
        } catch (e: Exception) {
        }
        // The join waits at most 300 ms, and the recorder is released whether or not the thread
        // has finished.
        reader?.join(300)
        r.release()
    }

    private companion object {
        const val TAG = "RelayEnrol"
    }
}
