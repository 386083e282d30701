package glass.relay.bridge.glasses

import glass.relay.bridge.wake.WakeAudioSource

/**
 * A wake source that prefers the glasses' own STREAM uplink and treats the
 * hands-free call as the fallback — same interface as any other wake source.
 *
 * The order is decided by result: try the stream, see what actually opened,
 * and only then fall back to the call.
 *
 * `pause()` gives up whichever uplink is live (the stream is released, the call
 * is paused); `close()` stops the stream and fully tears the call down.
 *
 * While an import holds the glasses (the stream reports that calls are
 * refused), the call is hung up and the microphone is reopened once the
 * import ends.
 */
class StreamFirstWakeSource(
    private val stream: GlassesMicStream,
    private val call: WakeAudioSource,
    private val clock: () -> Long,
    private val schedule: (delayMs: Long, () -> Unit) -> Unit,
    private val sleep: (Long) -> Unit = Thread::sleep,
    private val log: (String) -> Unit = {},
    /** Reports about uplink health; defaults to [log]. */
    private val note: (String) -> Unit = log,
) : WakeAudioSource {

    companion object {
        /** How often a yielded stream is asked whether it is free again. */
        const val YIELD_POLL_MS = 500L

        /** How often a live stream is checked for having gone quiet. */
        const val STALE_POLL_MS = 500L
    }

    private val lock = Any()
    private var uplinkNow: AIGlassesUplink? = null
    /**
     * Which uplink a pause gave up. Distinct from [uplinkNow] because resume must
     * know what it may take back while nothing is live.
     */
    private var pausedOnNow: AIGlassesUplink? = null
    // Every open, pause, close and takeover bumps this. Scheduled callbacks carry the value they
    // started with and do nothing once it differs.
    private var generation = 0
    private var lastAudioAtMs: Long? = null
    private var sink: ((ShortArray) -> Unit)? = null

    /**
     * The caller asked to be listening, but an import held the glasses, so
     * neither uplink was taken. The import-ending callback uses this to know
     * that it should reopen the microphone.
     */
    private var waitsForImport = false

    /** Whether the caller currently wants the microphone open. */
    private var wanted = false

    override var events: WakeAudioSource.Events? = null
        set(value) {
            field = value
            // Forwarded so the call's own events reach the same listener as this source's.
            call.events = value
        }

    /** Which uplink is live, for the data path to tag its frames. */
    val uplink: AIGlassesUplink?
        get() = synchronized(lock) { uplinkNow }

    /** Which uplink a pause gave up, so resume knows what it may take back. */
    val pausedOn: AIGlassesUplink?
        get() = synchronized(lock) { pausedOnNow }

    init {
        // Hand the call over to an import when it begins, and reopen the
        // microphone when it ends.
        stream.watchCallRefusal { refused ->
            if (refused) importBegan() else importEnded()
        }
    }

    override fun available(): Boolean = stream.connected() || call.available()

    override fun open(sink: (ShortArray) -> Unit): Boolean = open(sink, streamFirst = true)

    /**
     * The shared open, with the uplink order chosen by [streamFirst]: the stream
     * first and the call as fallback, or the other way round.
     */
    fun open(sink: (ShortArray) -> Unit, streamFirst: Boolean): Boolean {
        val generation: Int
        val pausedBefore: AIGlassesUplink?
        val waits: Boolean
        synchronized(lock) {
            generation = ++this.generation
            wanted = true
            uplinkNow = null
            pausedBefore = pausedOnNow
            pausedOnNow = null
            lastAudioAtMs = null
            this.sink = sink
            // Read under the lock together with waitsForImport, so importEnded sees the same
            // answer this open acted on.
            waitsForImport = stream.callRefused()
            waits = waitsForImport
        }
        // An import holds the glasses: nothing is opened now, and the import's
        // end reopens the microphone.
        if (waits) {
            log("RelayVoice: an import holds the glasses — the microphone opens when it ends")
            // Reported as opened even though no uplink is live yet.
            return true
        }
        if (!streamFirst) {
            if (openCall(generation, "the call was already up")) return true
            // A failed openCall may mean a close arrived, so the generation is checked before the
            // stream is tried.
            return current(generation) && stream.connected() && openStream(generation)
        }
        // The stream wins, but not from underneath a call a pause left behind:
        // give the call back first.
        if (pausedBefore == AIGlassesUplink.Call) {
            log("RelayCall: giving the call back before asking the glasses for their stream")
            // Closed rather than resumed, so the paused call is not held while the stream is
            // taken.
            call.close()
        }
        if (stream.connected() && openStream(generation)) return true
        return openCall(
            generation,
            if (stream.connected()) "the glasses would not stream" else "no glasses on the SDK",
        )
    }

    /** Gives up the live uplink and remembers which one it was. */
    override fun pause() {
        val was = stopWatching()
        // stopWatching already bumped the generation, so an openStream retry loop still running
        // stops at its next current() check.
        synchronized(lock) { pausedOnNow = was }
        when (was) {
            AIGlassesUplink.Stream -> stream.release()
            AIGlassesUplink.Call -> call.pause()
            // Nothing was open, so there is nothing to give up.
            null -> {}
        }
    }

    override fun close() {
        val was = stopWatching()
        synchronized(lock) { pausedOnNow = null }
        if (was == AIGlassesUplink.Stream) stream.stop()
        // Runs whichever uplink was live, or when none was.
        call.close()
    }

    private fun stopWatching(): AIGlassesUplink? =
        synchronized(lock) {
            generation += 1
            wanted = false
            waitsForImport = false
            val current = uplinkNow
            uplinkNow = null
            lastAudioAtMs = null
            current
        }

    /**
     * An import took the glasses: hang up a call we hold or paused on, and, if
     * the call was live and still wanted, reopen the microphone when the import
     * ends.
     */
    private fun importBegan() {
        val owned: Boolean
        synchronized(lock) {
            // Taken before either field is cleared below, so a paused call is hung up too.
            owned = uplinkNow == AIGlassesUplink.Call || pausedOnNow == AIGlassesUplink.Call
            // Only a live call becomes something to reopen after the import.
            if (uplinkNow == AIGlassesUplink.Call) {
                uplinkNow = null
                waitsForImport = wanted
            }
            if (pausedOnNow == AIGlassesUplink.Call) pausedOnNow = null
        }
        if (!owned) return
        // The hang-up runs through schedule, not inside the refusal callback and not under the
        // lock.
        schedule(0L) {
            log("RelayImport: hanging up the hands-free call for an import")
            call.close()
        }
    }

    private fun importEnded() {
        val generation = synchronized(lock) {
            // Only reopen if the caller still wants the microphone and nothing took an uplink
            // during the import.
            val retry = waitsForImport && wanted && uplinkNow == null
            waitsForImport = false
            // The generation is reused, not bumped, so a close or open in the meantime cancels
            // this give-back.
            if (retry) this.generation else null
        } ?: return
        schedule(0L) { giveBack(generation) }
    }

    private fun giveBack(generation: Int) {
        if (!current(generation) || uplink != null) return
        if (stream.connected() && openStream(generation)) return
        if (openCall(generation, "the import is over and the glasses would not stream")) return
        if (current(generation)) events?.lost()
    }

    private fun current(generation: Int): Boolean =
        synchronized(lock) { this.generation == generation && wanted }

    private fun openStream(generation: Int): Boolean {
        var refusals = 0
        while (true) {
            if (
                stream.start { samples ->
                    heard(generation, samples)
                }
            ) break
            // A yielding stream is busy for a good reason: wait for it rather
            // than asking again.
            if (stream.yielding) return waitOutYield(generation)
            refusals += 1
            // Null means the refusal count has run out; otherwise the value is the wait in
            // milliseconds.
            val d = AIGlassesMic.pauseAfterRefusal(refusals)
            if (d == null) {
                // Refused too many times in a row: stop asking.
                log("RelayVoice: the glasses' stream was refused $refusals times in a row (err=${stream.refusal?.err ?: "unknown"})")
                return false
            }
            if (!current(generation)) return false
            // Stop whatever the glasses hold, wait, and ask again.
            stream.stop()
            note("RelayVoice: the glasses kept their stream; stopped whatever they held, asking again in $d ms")
            sleep(d.toLong())
            if (!current(generation)) return false
        }
        // The generation may have moved while start() ran; if so, the stream just started is
        // stopped rather than claimed.
        val claimed = synchronized(lock) {
            val mine = this.generation == generation && wanted
            if (mine) uplinkNow = AIGlassesUplink.Stream
            mine
        }
        if (!claimed) {
            stream.stop()
            return false
        }
        log("RelayVoice: AI Glasses streaming their microphone over BLE")
        watch(generation)
        return true
    }

    /**
     * The stream is busy with an import or a look. Hold the stream as the
     * uplink and poll until it is free, without opening the call meanwhile.
     */
    private fun waitOutYield(generation: Int): Boolean {
        synchronized(lock) {
            if (this.generation != generation || !wanted) return false
            // Holding Stream here lets afterYield confirm nothing else took over, and keeps
            // openCall from being tried meanwhile.
            uplinkNow = AIGlassesUplink.Stream
        }
        log("RelayVoice: the glasses' stream is busy with an import or a look; waiting for it, the call stays down")
        schedule(YIELD_POLL_MS) { afterYield(generation) }
        return true
    }

    private fun afterYield(generation: Int) {
        if (
            !synchronized(lock) {
                this.generation == generation && wanted && uplinkNow == AIGlassesUplink.Stream
            }
        ) return
        if (stream.yielding) {
            schedule(YIELD_POLL_MS) { afterYield(generation) }
            return
        }
        // A close or reopen while we waited changed the generation; only the
        // open that is still current may go on.
        val token = synchronized(lock) {
            if (this.generation != generation) return
            // A fresh token invalidates every callback scheduled under the old one before the
            // stream is asked again.
            this.generation += 1
            uplinkNow = null
            lastAudioAtMs = null
            this.generation
        }
        log("RelayVoice: the glasses' stream is free again; asking for it")
        if (stream.connected() && openStream(token)) return
        if (openCall(token, "the glasses would not stream after an import or a look")) return
        if (current(token)) events?.lost()
    }

    private fun openCall(generation: Int, reason: String): Boolean {
        val callOwner: Boolean
        val next: ((ShortArray) -> Unit)?
        synchronized(lock) {
            if (this.generation != generation || !wanted) return false
            // Checked again because an import may have begun after open() looked.
            callOwner = stream.callRefused()
            if (callOwner) waitsForImport = true
            next = this.sink
        }
        // While an import holds the glasses the call is not opened; the
        // import's end reopens the microphone.
        if (callOwner) {
            note("RelayCall: not opened while an import holds the glasses — $reason")
            // Reported as success so the caller does not treat the microphone as lost.
            return true
        }
        if (next == null) return false
        if (!call.available()) {
            log("RelayCall: no hands-free glasses to fall back on — $reason")
            return false
        }
        // Marked live before call.open so importBegan during the open sees a call to hang up. It
        // is reset below if the open fails.
        synchronized(lock) { if (this.generation == generation) uplinkNow = AIGlassesUplink.Call }
        val opened = call.open { samples ->
            GlassesAudioFunnel.offer(AIGlassesUplink.Call, samples)
            next(samples)
        }
        synchronized(lock) { if (this.generation == generation && !opened) uplinkNow = null }
        if (opened) note("RelayCall: AI Glasses listening over the hands-free link — $reason")
        return opened
    }

    private fun heard(generation: Int, samples: ShortArray) {
        val next = synchronized(lock) {
            if (this.generation != generation) return
            if (uplinkNow != AIGlassesUplink.Stream) return
            // Each stream frame stamps the time that watch and staleCheck measure silence from.
            lastAudioAtMs = clock()
            sink
        } ?: return
        next(samples)
    }

    private fun watch(generation: Int) {
        // First deadline: a null lastAudioAtMs after 3000 ms means no stream frame ever arrived
        // since the claim.
        schedule(3000L) {
            val currentStream = synchronized(lock) {
                this.generation == generation &&
                    wanted &&
                    uplinkNow == AIGlassesUplink.Stream &&
                    lastAudioAtMs == null &&
                    // A deadline that expired while an import held the glasses
                    // says nothing about the stream.
                    !stream.callRefused()
            }
            if (currentStream && !stream.yielding) {
                fallBack(generation, "the BLE stream sent nothing for 3000 ms")
            } else staleCheck(generation)
        }
    }

    private fun staleCheck(generation: Int) {
        val yielding = stream.yielding
        val silence = synchronized(lock) {
            if (this.generation != generation || !wanted || uplinkNow != AIGlassesUplink.Stream) return
            // A silent stream is not a broken one while the glasses are busy
            // elsewhere with it. Re-seeding the watchdog keeps it armed for the
            // moment they are not.
            if (yielding || stream.callRefused()) {
                lastAudioAtMs = clock()
                return@synchronized null
            }
            // Silence in ms. For example, a last frame at 10,000 and a clock of 11,600 give 1,600,
            // which is past 1,500.
            lastAudioAtMs?.let { clock() - it }
        }
        if (silence == null) {
            // No audio measured yet, or the glasses are busy: keep watching.
            schedule(STALE_POLL_MS) { staleCheck(generation) }
            return
        }
        if (silence > 1500L) {
            log("RelayVoice: the BLE stream went quiet for $silence ms — asking the glasses for it again")
            // Ask for the stream again, and fall back to the call if it will
            // not come back.
            val token = synchronized(lock) {
                if (this.generation != generation) return
                this.generation += 1
                uplinkNow = null
                lastAudioAtMs = null
                this.generation
            }
            // Stopped first so openStream starts from glasses holding nothing.
            stream.stop()
            if (stream.connected() && openStream(token)) return
            if (openCall(token, "the BLE stream stopped and the glasses would not give it back")) return
            if (current(token)) events?.lost()
            return
        }
        schedule(STALE_POLL_MS) { staleCheck(generation) }
    }

    private fun fallBack(generation: Int, reason: String) {
        val token = synchronized(lock) {
            if (this.generation != generation) return
            this.generation += 1
            uplinkNow = null
            this.generation
        }
        // Unlike staleCheck, a stream that never sent a frame is not asked again; the call is
        // tried directly.
        stream.stop()
        if (openCall(token, reason)) return
        if (current(token)) events?.lost()
    }
}
