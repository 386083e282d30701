package glass.relay.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.glasses.AIGlassesUplink
import glass.relay.bridge.voice.AndroidAudioDevices
import glass.relay.bridge.voice.AnswerArchive
import glass.relay.bridge.voice.AnswerLoudness
import glass.relay.bridge.voice.AnswerPlacement
import glass.relay.bridge.voice.EchoClock
import glass.relay.bridge.voice.EchoReference
import glass.relay.bridge.voice.EchoReferenceFeed
import glass.relay.bridge.voice.EchoReferenceRun
import glass.relay.bridge.voice.MicPortKind
import glass.relay.bridge.voice.MicrophoneAccepted
import glass.relay.bridge.voice.OutputOverride
import glass.relay.bridge.voice.PhoneRoute
import glass.relay.bridge.voice.PlaybackRoute
import glass.relay.bridge.voice.SpeakerOverride
import glass.relay.bridge.voice.SpeakerRefusal
import glass.relay.bridge.voice.VoiceReplySlice
import glass.relay.bridge.voice.VoiceSpeaker
import java.util.concurrent.LinkedBlockingQueue

/** Plays the answer out of the phone, slice by slice, in the order it arrives. */
class PhoneSpeaker(
    private val context: Context,
    private val accepting: MicrophoneAccepted = MicrophoneAccepted.ThisPhone,
    /** The paired glasses, if any; handed to the route decisions. */
    private val pairedGlasses: String? = null,
    /** Which uplink the glasses use. Null when there is none, in which case this
     *  speaker puts the phone into communication mode itself. */
    private val door: (() -> AIGlassesUplink)? = null,
    /** Whether the answer was asked for on the loudspeaker. */
    private val onSpeaker: () -> Boolean = { false },
    /** Where each answer is kept, begun once per answer. */
    private val archive: AnswerArchive? = null,
    /** Told once the loudspeaker has been given up, with the reason. */
    private val onRefusal: (SpeakerRefusal) -> Unit = {},
    /** Where what was actually played is fed back as an echo reference. */
    reference: EchoReference? = null,
) : VoiceSpeaker {

    private val referenceFeed = reference?.let { EchoReferenceFeed(it) }
    /** Places each written block in time for the reference. */
    private val referenceRun = EchoReferenceRun()

    private val audio = context.getSystemService(AudioManager::class.java)
    /** The phone's built-in loudspeaker, if it has one. */
    private val loudspeaker: AudioDeviceInfo? = audio
        .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    // Read before the mode is changed below, so release() can put it back.
    private var previousMode = audio.mode

    init {
        // Without a door there is no call to ride on, so this speaker makes its own.
        if (door == null) {
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        // With the glasses accepting, neither routing step runs and the call stays where it is.
        if (accepting == MicrophoneAccepted.ThisPhone) {
            routeToLoudspeaker()
        }
        if (accepting == MicrophoneAccepted.PhoneItself) {
            routeToItself()
        }
    }

    private var track: AudioTrack? = null
    private var trackRate = 0
    private var trackUsage = 0

    @Volatile private var released = false

    /** Set once the loudspeaker has been given up; it is not tried again. */
    @Volatile private var gaveUp = false

    /** Where the phone last sent the audio; unknown until something has played. */
    override val route: PlaybackRoute
        get() = PlaybackRoute.of(
            try {
                // Reading the routed device can throw if the track is being released, in which
                // case the route is reported as unknown.
                lastOut?.routedDevice?.type
            } catch (e: Exception) {
                null
            },
        )

    /** The answer currently being archived, so each answer is begun once. */
    private var archiving = ""

    /** Slices wait here for the writer thread, so `play` never blocks on
     *  `AudioTrack.write` and `flush` can drop whatever is still waiting. */
    private val queue = LinkedBlockingQueue<Any>()
    private object Stop

    private class Pending(
        val generation: Int,
        val slice: VoiceReplySlice,
        val placement: AnswerPlacement,
    )

    // As a daemon, the writer does not keep the process alive if release is never called.
    private val writer = Thread({ drain() }, "relay-voice-speaker")
        .apply { isDaemon = true }

    /** The last track written to; set only by the writer. */
    @Volatile private var lastOut: AudioTrack? = null

    private val loudness = AnswerLoudness()

    init {
        writer.start()
    }

    override fun play(slice: VoiceReplySlice) {
        if (released) return

        // Archived before it is queued, so a later flush does not take it out of
        // the archive.
        val to = archive
        if (to != null) {
            if (slice.answer != archiving) {
                to.begin()
                archiving = slice.answer
            }
            to.write(slice)
            if (slice.isFinal) {
                to.finish()
                archiving = ""
            }
        }

        // The placement is fixed when the slice is accepted, so giving up the loudspeaker only
        // affects slices played after that.
        val placement = AnswerPlacement.of(
            slice.route,
            accepting,
            loudspeaker != null && !gaveUp,
            onSpeaker(),
        )
        // The generation is stamped now, not when the writer reaches the slice, so anything queued
        // before a later flush counts as stale.
        queue.put(Pending(generation, slice, placement))
    }

    @Volatile private var generation = 0

    /** Discards whatever is waiting, without tearing the speaker down. */
    override fun flush() {
        // The generation is raised before the queue is cleared, so a slice the writer takes in
        // between is still discarded.
        generation++
        queue.clear()
        synchronized(this) {
            // Flushing needs the track paused, so it is paused and restarted
            // around it.
            listOfNotNull(track, room)
                .forEach {
                    try {
                        it.pause(); it.flush(); it.play()
                    } catch (e: Exception) {
                    }
                }
        }
    }

    override fun release() {
        if (released) return
        released = true
        // Flushing first stops the writer between blocks; Stop is queued after it, so the writer
        // exits once it reaches it.
        flush()
        queue.put(Stop)
        synchronized(this) {
            listOfNotNull(track, room).forEach {
                try {
                    it.stop()
                } catch (e: Exception) {
                }
                // This sits outside the try, so a failed stop still releases the track.
                it.release()
            }
            track = null
            room = null
        }
        // The communication device is only cleared in the two modes where the constructor routed
        // it.
        if (accepting == MicrophoneAccepted.ThisPhone ||
            accepting == MicrophoneAccepted.PhoneItself) {
            if (Build.VERSION.SDK_INT >= 31) {
                audio.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = false
            }
        }
        // The mode was only changed without a door, so it is only restored then.
        if (door == null) audio.mode = previousMode
    }

    /** Plays the slices in the order they were accepted. */
    private fun drain() {
        while (true) {
            val taken = queue.take()
            if (taken === Stop) return
            val pending = taken as Pending
            // A flush raises the generation, so a slice already taken off the queue by then is
            // skipped here instead of being played.
            if (pending.generation != generation) continue
            val slice = pending.slice
            // Picking or rebuilding a track shares the lock with flush and release, so neither can
            // release a track while it is being chosen.
            val out = synchronized(this) {
                if (pending.placement == AnswerPlacement.Loudspeaker) {
                    roomFor(slice.playbackRate)
                } else {
                    trackFor(slice.playbackRate)
                }
            } ?: continue
            lastOut = out
            // Only playable audio is measured, and on a copy.
            val data = if (slice.playable) slice.data.copyOf().also { buf ->
                loudness.processPcm16(buf, slice.playbackRate)
            } else slice.data
            var at = 0
            // Stops between blocks once flushed or released.
            while (at < data.size && pending.generation == generation && !released) {
                // A write racing release() may throw; the rest of the slice is dropped.
                val wrote = try {
                    out.write(data, at, data.size - at)
                } catch (e: Exception) {
                    -1
                }
                // A negative result is an error code and zero means no progress; either ends the
                // slice rather than spinning.
                if (wrote <= 0) break
                // Only the bytes the track accepted reach the echo reference, starting at the same
                // offset, so the reference matches what was heard.
                if (slice.playable) toReference(data, at, wrote, slice.playbackRate)
                at += wrote
            }
            if (pending.placement == AnswerPlacement.Loudspeaker) judgeLoudspeaker(out)
            if (slice.isFinal) {
                val report = loudness.takeReport()
                Diag.i(
                    "RelayVoice",
                    "answer loudness: peak ${report.peakInDb?.let { "%.1f dBFS".format(it) } ?: "silence"}, " +
                        "held ${"%.0f".format(report.heldFraction * 100)}%",
                )
            }
        }
    }

    /** Feeds a block that was just written to the echo reference, placed where it
     *  will be heard. */
    private fun toReference(data: ByteArray, offset: Int, length: Int, rate: Int) {
        val feed = referenceFeed ?: return
        // Two bytes make one mono 16-bit sample, so a 640-byte block places 320 samples.
        val block = referenceRun.place(length / 2, rate, EchoClock.now())
        feed.renderPcm16(data, offset, length, rate, block.hostTime, block.sampleTime)
    }

    /** Checks whether the loudspeaker track really plays on the loudspeaker, and
     *  either forces it there again or gives the loudspeaker up. */
    private fun judgeLoudspeaker(out: AudioTrack) {
        if (gaveUp) return
        val now = SystemClock.elapsedRealtime()
        // The first look only starts the clock.
        if (askedAt == 0L) { askedAt = now; return }

        val routedType = out.routedDevice?.type
        // Before API 31 there is no communication device to read, so the port kind defaults to
        // HandsFree below.
        val communicationType = if (Build.VERSION.SDK_INT >= 31) {
            audio.communicationDevice?.type
        } else {
            null
        }

        val step = SpeakerOverride.next(
            OutputOverride.Speaker,
            routedType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            accepting == MicrophoneAccepted.Glasses,
            communicationType?.let { AndroidAudioDevices.kindOf(it) } ?: MicPortKind.HandsFree,
            gaveUp,
            now - askedAt >= ASKED_AFTER_MS,
            attempts,
        )
        when (step) {
            SpeakerOverride.Step.Leave -> return
            SpeakerOverride.Step.Force -> {
                loudspeaker?.let { out.setPreferredDevice(it) }
                // Each forced attempt is counted and restarts the clock, so the next verdict waits
                // another ASKED_AFTER_MS.
                attempts++
                askedAt = now
            }
            is SpeakerOverride.Step.Release -> {
                // Set before telling anyone, so later play calls stop choosing the loudspeaker.
                gaveUp = true
                Diag.i("RelayVoice", "answers are back in the glasses: ${step.why}")
                step.why?.let(onRefusal)
            }
        }
    }

    private var askedAt = 0L
    private var attempts = 0

    private companion object {
        /** How long after asking for the loudspeaker the route is judged. */
        const val ASKED_AFTER_MS = 1_000L
    }

    /** Opens the loudspeaker track on demand, rebuilt when the rate changes. */
    private fun roomFor(rate: Int): AudioTrack? {
        if (released) return null
        val open = room
        if (open != null) {
            if (roomRate == rate) return open
            // The old track is released before a new one is built, so two loudspeaker tracks are
            // never open at once.
            open.release()
            room = null
        }
        val next = build(rate, AudioAttributes.USAGE_MEDIA) ?: return null
        // The loudspeaker is asked for up front; judgeLoudspeaker checks later whether the track
        // really plays there.
        loudspeaker?.let { next.setPreferredDevice(it) }
        next.play()
        room = next
        roomRate = rate
        return next
    }

    private var room: AudioTrack? = null
    private var roomRate = 0

    /** Opens the track on demand, rebuilt when the rate or the usage changes. */
    private fun trackFor(rate: Int): AudioTrack? {
        if (released) return null
        // The uplink is asked on every request, so a change of uplink rebuilds the track with the
        // other usage.
        val wanted = if (door?.invoke() == AIGlassesUplink.Stream) {
            AudioAttributes.USAGE_MEDIA
        } else {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        val open = track
        if (open != null) {
            if (trackRate == rate && trackUsage == wanted) return open
            open.release()
            track = null
        }
        val next = build(rate, wanted) ?: return null
        next.play()
        track = next
        trackRate = rate
        trackUsage = wanted
        return next
    }

    private fun build(rate: Int, usage: Int): AudioTrack? {
        // At 16000 Hz the buffer is the larger of the platform floor and 16000 / 5 * 2 = 6400
        // bytes, which is 200 ms.
        val floor = AudioTrack.getMinBufferSize(
            rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // A rate or format the platform rejects gives an error code here, and no track is built.
        if (floor <= 0) return null
        return try {
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                // At least a fifth of a second of mono 16-bit audio.
                .setBufferSizeInBytes(maxOf(floor, rate / 5 * 2))
                .build()
        } catch (e: Exception) {
            Diag.w("RelayVoice", "the speaker would not open: ${e.message}")
            null
        }
    }

    private fun routeToLoudspeaker() {
        if (Build.VERSION.SDK_INT >= 31) {
            val available = audio.availableCommunicationDevices
            val preferred = available.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            // What the call is on right now, before anything is changed here.
            val current = audio.communicationDevice
            val outputs = AudioOutputs.current(context, false)
            // First choice: the input that goes with the current output.
            val followed = PhoneRoute.followingOutput(
                outputs,
                available.map { HeadsetDevices.port(it) },
                pairedGlasses,
            )?.let { port -> available.firstOrNull { it.id.toString() == port.id } }
            // setCommunicationDevice returns false when the device is refused, and the choices
            // below are then tried.
            if (followed != null && audio.setCommunicationDevice(followed)) return
            // When the call is on the earpiece or on nothing yet, it goes to the built-in
            // loudspeaker.
            if (current != null && current.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                // The call is on something other than the earpiece: follow the
                // preferred input, or the loudspeaker when that is built in.
                val wanted = PhoneRoute.preferredInput(
                    available.map { HeadsetDevices.port(it) },
                    pairedGlasses,
                    outputs,
                ) ?: return
                // A built-in input maps to the loudspeaker, not the earpiece.
                val target = if (wanted.kind == MicPortKind.BuiltIn) {
                    preferred
                } else {
                    available.firstOrNull { it.id.toString() == wanted.id }
                }
                target?.let { audio.setCommunicationDevice(it) }
            } else {
                preferred?.let { audio.setCommunicationDevice(it) }
            }
        } else {
            // Before API 31 the loudspeaker is only switched on when no wired headset or SCO link
            // holds the call.
            @Suppress("DEPRECATION")
            if (!audio.isWiredHeadsetOn && !audio.isBluetoothScoOn) audio.isSpeakerphoneOn = true
        }
    }

    /** Puts the call on the phone's built-in loudspeaker. */
    private fun routeToItself() {
        if (Build.VERSION.SDK_INT >= 31) {
            audio.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { audio.setCommunicationDevice(it) }
        } else {
            // SCO is dropped first so the call leaves the headset.
            @Suppress("DEPRECATION")
            audio.isBluetoothScoOn = false
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = true
        }
    }
}
