package glass.relay.bridge.glasses

import java.util.WeakHashMap

/**
 * The one glasses microphone stream, shared between callers through [door]s.
 *
 * The first taker starts it; takers while it runs join the hearing and never start it
 * again. A holder that releases the stream hands it on: when nobody takes it within
 * [HANDOFF_MS], it is stopped.
 *
 * [pause] takes the stream off its holder while it yields; [resume] hands it back to that
 * holder once the last pause ends, unless something else took or ended it meanwhile.
 */
class SharedGlassesStream(
    private val inner: GlassesMicStream,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    private val report: (String, GlassesMicRefusal?, Long) -> Unit = { _, _, _ -> },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {

    // Token from pause; resume uses refusesCall to decide whether to release a call-refusing hold,
    // so hand back the token pause returned.
    class Paused(internal val why: String, internal val refusesCall: Boolean = false)

    private val lock = Any()
    // Serialises take so check-and-start is atomic. inner.start runs under it but outside lock, so
    // stop and pause never wait on a start.
    private val starting = Any()
    private var running = false          // the inner stream was started and not stopped since
    private var holder: Door? = null
    @Volatile
    private var hearing: ((ShortArray) -> Unit)? = null
    // Bumped on every change of holder or run state. A handoff or paused holder whose saved ticket
    // no longer matches has lost the stream.
    private var ticket = 0               // invalidates a stale handoff
    private var pauses = 0               // pauses not yet resumed
    private var pausedDoor: Door? = null // whoever held the stream when the pause began
    private var pausedSink: ((ShortArray) -> Unit)? = null
    private var pausedTicket = 0

    private var callPauses = 0           // call-refusing pauses not yet resumed
    // Weak keys: a door its caller dropped leaves this set without unregistering.
    private val doors = WeakHashMap<Door, Unit>()

    /** The wearable connect flag. */
    fun connected(): Boolean = inner.connected()

    /** Is the stream running — under anyone. */
    val streaming: Boolean get() = synchronized(lock) { running }

    /** Stop now, whoever holds the stream. */
    fun stop() {
        synchronized(lock) {
            running = false
            holder = null
            hearing = null
            // The bumped ticket also cancels a pending handoff and stops resume from reviving the
            // paused holder.
            ticket++
        }
        inner.stop()
    }

    /**
     * The stream yields: a running stream is taken off its holder, sink and all, and kept
     * for [resume]. [refusesCall] also marks calls as refused until the matching resume;
     * the first such pause tells every door and clears the inner stream instead of
     * stopping it.
     */
    fun pause(why: String, refusesCall: Boolean = false): Paused {
        // Counted under lock, but the doors are told outside it. Only the first of nested
        // call-refusing pauses tells them.
        val callHolds = synchronized(lock) { refusesCall && ++callPauses == 1 }
        if (callHolds) tellDoors(true)
        var yielded = false
        val door = synchronized(lock) {
            pauses++
            if (running) {
                ticket++
                pausedDoor = holder
                pausedSink = hearing
                pausedTicket = ticket
                running = false
                holder = null
                hearing = null
                yielded = true
            }
            pausedDoor
        }
        if (yielded) {
            log("RelayVoice: the glasses' stream yields for $why (held by ${door?.name ?: "nobody"})")
        }
        // A call-refusing pause clears the inner stream even when nothing yielded. An ordinary
        // pause with nothing running leaves it alone.
        if (callHolds) inner.clear() else if (yielded) inner.stop()
        return Paused(why, refusesCall)
    }

    /**
     * The stream stops yielding: hand it back to whoever held it.
     * Returns false when it is not handed back or could not be started again.
     */
    fun resume(paused: Paused): Boolean {
        val retook = giveStreamBack(paused)
        if (paused.refusesCall) {
            val freed = synchronized(lock) {
                // Clamped so an extra resume never drives the count below zero.
                callPauses = maxOf(0, callPauses - 1)
                callPauses == 0
            }
            if (freed) tellDoors(false)
        }
        return retook
    }

    /** Is a call-refusing pause in effect. */
    val refusesCall: Boolean get() = synchronized(lock) { callPauses > 0 }

    private fun tellDoors(holds: Boolean) {
        // Snapshot under lock; watchers run outside it so they may call back into this stream.
        val list = synchronized(lock) { doors.keys.toList() }
        for (door in list) {
            door.callWatcher?.invoke(holds)
        }
    }

    private fun giveStreamBack(paused: Paused): Boolean {
        val taker: Door?
        val sink: ((ShortArray) -> Unit)?
        synchronized(lock) {
            pauses = maxOf(0, pauses - 1)
            // Nested pauses: only the last resume hands the stream back.
            if (pauses > 0) return false      // another pause is still in effect
            taker = pausedDoor
            sink = pausedSink
            // a ticket that moved means something else took or ended the stream meanwhile —
            // the paused holder does not get it back over that
            val current = pausedTicket == ticket
            // Cleared even when not handed back, so a later resume cannot revive a stale holder.
            pausedDoor = null
            pausedSink = null
            if (running || taker == null || sink == null || !current) return false
        }
        // take may still refuse if a new pause began after the lock was released.
        val took = take(taker!!, sink!!)
        if (took) log("RelayVoice: ${taker.name} has the glasses' stream back after ${paused.why}")
        else log("RelayVoice: the glasses' stream would not come back for ${taker.name}")
        return took
    }

    /** Is any pause in effect. */
    val paused: Boolean get() = synchronized(lock) { pauses > 0 }

    /** A door for one caller — the [GlassesMicStream] that caller holds. */
    fun door(name: String): GlassesMicStream {
        val door = Door(name)
        synchronized(lock) { doors[door] = Unit }
        return door
    }

    private inner class Door(val name: String) : GlassesMicStream {
        /** Why this door's last start was refused — null when it started or joined. */
        @Volatile
        var refused: GlassesMicRefusal? = null

        /** Told when a call-refusing pause begins (true) and when the last one ends (false). */
        @Volatile
        var callWatcher: ((Boolean) -> Unit)? = null

        override val refusal: GlassesMicRefusal? get() = refused

        override val yielding: Boolean get() = synchronized(lock) {
            // Another door holding the stream counts as yielding for this one.
            pauses > 0 || (holder != null && holder !== this)   // paused, or held by another door
        }

        override fun connected(): Boolean = inner.connected()
        override fun start(sink: (ShortArray) -> Unit): Boolean = take(this, sink)
        override fun stop(): Unit = stopFor(this)
        override fun release(): Unit = handOn(this)

        override fun callRefused(): Boolean = refusesCall
        override fun watchCallRefusal(watcher: (Boolean) -> Unit) { callWatcher = watcher }
    }

    internal fun dispatch(samples: ShortArray) {
        GlassesAudioFunnel.offer(AIGlassesUplink.Stream, samples)
        // The funnel gets every sample; the holder's sink is read once, since it may be swapped or
        // cleared at any time.
        hearing?.invoke(samples)
    }

    private fun take(door: Door, sink: (ShortArray) -> Unit): Boolean {
        // `starting` makes check-and-start atomic, so two first takers cannot both start;
        // the start itself runs outside `lock`.
        synchronized(starting) {
            val yields = synchronized(lock) {
                if (pauses == 0) {
                    if (running) {
                        // Join the running stream without a second start.
                        val now = holder
                        holder = door
                        hearing = sink
                        ticket++        // kill the standing handoff: someone took the stream
                        door.refused = null
                        log("RelayVoice: ${door.name} took the glasses' stream as it ran (from ${now?.name ?: "nobody"}) — no second start")
                        return true
                    }
                }
                pauses > 0
            }
            if (yields) return yielded(door)
            val t0 = clock()
            // The inner stream always feeds dispatch; changing holder only swaps hearing, never
            // restarts.
            val started = inner.start(::dispatch)
            val liveMs = clock() - t0
            // pause saw running false during the start and so did not stop inner; the stream it
            // started is stopped here instead.
            val voided = synchronized(lock) {
                if (started && pauses == 0) {
                    running = true
                    holder = door
                    hearing = sink
                    ticket++
                }
                // A pause began during the start: the started stream is not kept.
                started && pauses > 0
            }
            if (voided) {
                inner.stop()
                return yielded(door)
            }
            val refusal = when {
                started -> null
                else -> inner.refusal ?: GlassesMicRefusal.unknown
            }
            door.refused = refusal
            // liveMs is how long inner.start took, reported for success and refusal alike.
            report(door.name, refusal, liveMs)
            return started
        }
    }

    private fun yielded(door: Door): Boolean {
        door.refused = GlassesMicRefusal.`yield`
        log("RelayVoice: ${door.name} asked for the glasses' stream while it yields — not started")
        report(door.name, GlassesMicRefusal.`yield`, 0L)
        return false
    }

    private fun handOn(door: Door) {
        val retired = synchronized(lock) {
            // A release from a door that no longer holds the stream does nothing.
            if (!running || holder !== door) return
            holder = null
            hearing = null
            // Ticket at release. Release at 7 makes it 8; a take within HANDOFF_MS makes it 9, so
            // the timer finds 8 ≠ 9 and leaves the stream running.
            ++ticket
        }
        schedule(HANDOFF_MS) {
            val idle = synchronized(lock) {
                val nobody = running && holder == null && ticket == retired
                if (nobody) running = false
                nobody
            }
            if (idle) {
                log("RelayVoice: nobody took the glasses' stream in $HANDOFF_MS ms — stopped")
                inner.stop()
            }
        }
    }

    private fun stopFor(door: Door) {
        synchronized(lock) {
            // Someone else holds it — it stays on.
            val current = holder
            // With no holder (a handoff pending) any door's stop ends the stream at once.
            if (current != null && current !== door) {
                log("RelayVoice: ${door.name} let go; the stream stays with ${current.name}")
                return
            }
            running = false
            holder = null
            hearing = null
            ticket++
        }
        inner.stop()
    }

    companion object {
        /** How long a released stream waits for a new taker before it is stopped. */
        const val HANDOFF_MS = 5_000L
    }
}
