/*
 * Supplies voice audio from the glasses' microphone stream, falling back to the phone call's
 * microphone when the stream cannot open. StreamFirstWakeSource tries the stream first and the
 * callDoor second, and uplink reports which one is open. Stream samples pass through the optional
 * echo canceller and become pcm16 chunks. Call chunks go to the sink unchanged, and pcm16 ones are
 * also copied into GlassesAudioFunnel. start resets per-session state before opening, and stop
 * pauses the doors and drops the sink.
 */
package glass.relay.bridge.glasses

import glass.relay.bridge.voice.EchoResidual
import glass.relay.bridge.voice.GlassesMicEcho
import glass.relay.bridge.voice.MicChunk
import glass.relay.bridge.voice.MicrophoneSource
import glass.relay.bridge.voice.VoiceMicrophone
import glass.relay.bridge.voice.VoiceMicrophone.Echo
import glass.relay.bridge.wake.WakeAudioSource

class GlassesVoiceMicrophone(
    stream: GlassesMicStream,
    private val call: VoiceMicrophone,
    private val startOn: () -> AIGlassesUplink? = { null },
    clock: () -> Long,
    schedule: (Long, () -> Unit) -> Unit,
    sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val log: (String) -> Unit = {},
    note: (String) -> Unit = log,
    private val echo: GlassesMicEcho? = null,
) : VoiceMicrophone {

    // Holds the call's refusal when the call door fails to start; start clears it, and so does
    // success on the glasses stream.
    @Volatile private var refused: MicrophoneSource? = null
    // Set by start and cleared by stop; while it is null the call door refuses to open.
    @Volatile private var sink: ((MicChunk) -> Unit)? = null
    @Volatile private var callEcho: Echo? = null

    // Fallback door: the phone call's microphone, mirrored into the audio funnel.
    private val callDoor = object : WakeAudioSource {
        override var events: WakeAudioSource.Events? = null
        override fun available() = true
        override fun open(sink: (ShortArray) -> Unit): Boolean {
            // Call chunks go to the sink kept from start, not to the sink passed to open.
            val relay = this@GlassesVoiceMicrophone.sink ?: return false
            val mine = call.start { chunk ->
                if (chunk.codec == "pcm16") {
                    GlassesAudioFunnel.offerBytes(AIGlassesUplink.Call, chunk.data, chunk.sampleRate)
                }
                relay(chunk)
            }
            callEcho = mine
            if (mine == null) {
                refused = call.refusal
            }
            return mine != null
        }
        override fun pause() = call.stop()
        override fun close() = call.stop()
    }

    private val doors = StreamFirstWakeSource(
        stream,
        callDoor,
        clock,
        schedule,
        sleep,
        log,
        note,
    ).apply {
        // Only a lost door matters here: it marks that nobody hears, while device changes and
        // interruptions are ignored.
        events = object : WakeAudioSource.Events {
            override fun lost() {
                this@GlassesVoiceMicrophone.nobodyHears = true
                this@GlassesVoiceMicrophone.log("RelayVoice: the glasses' microphone went away mid-conversation and no door would open")
            }

            override fun devicesChanged() {}

            override fun interrupted(on: Boolean) {}
        }
    }

    val uplink: AIGlassesUplink? get() = doors.uplink

    override val refusal: MicrophoneSource?
        get() = refused

    @Volatile var nobodyHears: Boolean = false
        private set
    // The answer follows the open door: none gives false, the call defers to the call's own
    // cancelling, and the glasses stream uses the echo canceller, or false without one.
    override val cancelling: Boolean
        get() = when (doors.uplink) {
            null -> false
            AIGlassesUplink.Call -> call.cancelling
            else -> echo?.isCancelling() == true
        }
    override fun start(sink: (MicChunk) -> Unit): Echo? {
        this.sink = sink
        callEcho = null
        refused = null
        nobodyHears = false
        // This is true whenever startOn does not name Call, including when it returns null.
        val reconnecting = startOn() != AIGlassesUplink.Call
        echo?.reset()
        val open = doors.open({ samples -> sink(streamChunk(samples)) }, reconnecting)
        if (!open) return null
        // On the call door, the call's own echo is returned when it gave one; on the glasses
        // stream, a plain Echo(false) is returned.
        return if (doors.uplink == AIGlassesUplink.Call) {
            callEcho ?: Echo(false)
        } else {
            refused = null
            Echo(false)
        }
    }

    override fun stop() {
        doors.pause()
        sink = null
        nobodyHears = false
    }

    private fun streamChunk(samples: ShortArray): MicChunk {
        val echo = echo ?: return chunk(samples)
        // The pair holds the processed samples and the echo residual attached to the chunk.
        val measured = echo.processMeasured(samples)
        return chunk(measured.first, measured.second)
    }

    companion object {
        // Little-endian 16-bit PCM at 16 kHz.
        fun chunk(samples: ShortArray, echo: EchoResidual? = null): MicChunk {
            val bytes = ByteArray(samples.size * 2)
            for (i in samples.indices) {
                val v = samples[i].toInt()
                // For example, the sample 0x0102 becomes bytes 0x02 then 0x01, and -1 becomes
                // 0xFF, 0xFF, because toByte keeps only the low eight bits.
                bytes[i * 2] = (v and 0x00FF).toByte()
                bytes[i * 2 + 1] = (v shr 8).toByte()
            }
            return MicChunk(bytes, "pcm16", 16_000, echo)
        }
    }
}
