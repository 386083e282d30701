package glass.relay.bridge.diagnostics

import glass.relay.bridge.voice.PlaybackReport
import glass.relay.bridge.voice.VoiceFault

/** Records the shape of a wakeword round, never what was said out loud: when it
 *  opened, how long until the first answer audio, when it closed, and why.
 *  Only ids and counts are handed to the recorder.
 *
 *  A wakeword round has no single request to hang on, so this is a small state
 *  machine of its own. The clock and the recorder are passed in, so [observe]
 *  and [answerPlayed] can be driven without a real mic or speaker. */
class VoiceEvents(
    private val events: AppEvents = AppEvents.shared,
    private val monoMs: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /** The few facts one round needs, handed in from the loop's public state.
     *  The round is active while either [shown] or [open] holds. */
    data class Snapshot(
        val shown: Boolean,
        val open: Boolean,
        val speaking: Boolean,
        val fault: VoiceFault?,
        val byWake: Boolean,
    ) {
        val active get() = shown || open
    }

    private var openedAt: Long? = null
    private var faultDuring: VoiceFault? = null
    private var gotAudio = false
    private var last = Snapshot(false, false, false, null, false)
    private val lock = Any()

    /** Fed the loop's public state each time it changes. Records outside the lock. */
    fun observe(now: Snapshot) {
        // Records are collected under the lock and run after it, so the recorder is never called
        // while the lock is held.
        val rec = ArrayList<(() -> Unit)?>()
        synchronized(lock) {
            val prev = last
            last = now
            // One clock read per call, so every record made in this call measures against the same
            // t.
            val t = monoMs()
            // Only the inactive-to-active edge opens a round. Repeated active snapshots keep the
            // same start.
            if (now.active && !prev.active) {
                openedAt = t
                gotAudio = false
                faultDuring = null
                rec += {
                    events.record(
                        AppEventKind.Voice, name = "open",
                        fields = mapOf("trigger" to AppEventValue.Id(if (now.byWake) "wake_word" else "tap")),
                    )
                }
            }
            // A fault is latched until the next round opens. A later snapshot with no fault does
            // not clear it, so the close reports any fault seen during the round.
            if (now.fault != null) faultDuring = now.fault
            // Before any round has opened, speaking and close edges are ignored.
            openedAt?.let { t0 ->
                // The first time the answer is spoken in this round.
                if (now.speaking && !prev.speaking && !gotAudio) {
                    // Later speaking edges in the same round record nothing. For example, opened
                    // at 1000 and speaking at 1350 gives dMs 350.
                    gotAudio = true
                    rec += { events.record(AppEventKind.Voice, name = "first_audio", ms = t - t0) }
                }
                if (!now.active && prev.active) {
                    // Copied now because the record runs outside the lock, after a later call may
                    // have reset faultDuring.
                    val fault = faultDuring
                    // Cleared so a repeated close edge is not reported twice. For example, opened
                    // at 1000 and closed at 4000 gives dMs 3000.
                    openedAt = null
                    rec += {
                        events.record(
                            AppEventKind.Voice,
                            outcome = if (fault != null) AppEventOutcome.Failed else AppEventOutcome.Ok,
                            name = "closed", ms = t - t0,
                            fields = mapOf("by" to AppEventValue.Id(closer(fault)), "why" to AppEventValue.Id(why(fault))),
                        )
                    }
                }
            }
        }
        rec.forEach { it?.invoke() }
    }

    /** The final report of a played answer, recorded as the turn's closing
     *  record: how much was spoken, and the cut if it was interrupted.
     *  Nothing is recorded when no slices were played. No words, only counts. */
    fun answerPlayed(report: PlaybackReport) {
        // Zero or negative slices record nothing.
        if (report.slices <= 0) return
        val tally = mutableMapOf<String, AppEventValue>(
            "route" to AppEventValue.Id(report.route.outputName),
            "slices" to AppEventValue.count(report.slices),
            "src" to AppEventValue.Id("streamed"),
        )
        // Gaps are recorded only when positive, and route_end only when the route changed during
        // playback.
        if (report.gaps > 0) tally["gaps"] = AppEventValue.count(report.gaps)
        if (report.routeAtEnd != report.route) tally["route_end"] = AppEventValue.Id(report.routeAtEnd.outputName)
        // When interrupted, the duration is the cut point and the outcome is Cancelled. Otherwise
        // it is doneMs.
        events.record(
            AppEventKind.Voice,
            outcome = if (report.interruptedMs != null) AppEventOutcome.Cancelled else AppEventOutcome.Ok,
            name = "turn_end", ms = report.interruptedMs ?: report.doneMs,
            fields = tally,
        )
    }

    companion object {
        val shared = VoiceEvents()

        /**
         * No else branch, so a new VoiceFault case must be placed here before this compiles.
         */
        fun closer(f: VoiceFault?): String = when (f) {
            null, is VoiceFault.NotTheGlasses -> "phone"
            VoiceFault.MicrophoneOff, VoiceFault.CouldNotOpen, VoiceFault.CouldNotListen -> "os"
            is VoiceFault.VoiceOff -> "box"
        }

        /** The id recorded for why a round closed. */
        fun why(f: VoiceFault?): String = when (f) {
            // No fault seen during the round.
            null -> "user"
            VoiceFault.MicrophoneOff -> "microphone_off"
            VoiceFault.CouldNotOpen -> "could_not_open"
            VoiceFault.CouldNotListen -> "could_not_listen"
            is VoiceFault.VoiceOff -> "voice_off"
            is VoiceFault.NotTheGlasses -> "not_the_glasses"
        }
    }
}
