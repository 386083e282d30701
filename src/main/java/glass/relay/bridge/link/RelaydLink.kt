package glass.relay.bridge.link

import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's one socket to its box: dials the [config]'s addresses, says who it is (the
 * in-band `auth` frame on the relay route, then `phone.hello`), carries envelopes both ways,
 * keeps the socket alive, and reconnects with backoff when it drops.
 *
 * Frames sent while the socket is down wait in an outbox and go out in order on the next
 * open, except those [freshness] says have gone stale, which are reported as expired.
 * Listener calls are made one at a time, in the order things happened, never under the
 * link's lock.
 */
class RelaydLink(
    private val config: LinkConfig,
    private val sockets: RelaySocketFactory,
    private val scheduler: LinkScheduler,
    /** What this phone says about itself once the socket is up; null says nothing. */
    private val hello: PhoneHello? = null,
    private val keepalive: LinkKeepalive = LinkKeepalive(),
    private val backoff: BackoffOptions = BackoffOptions(),
    private val freshness: LinkFreshness = LinkFreshness(),
    private val outboxLimit: Int = OUTBOX_LIMIT,
    /** The jitter roll, 0.0 to 1.0. */
    private val roll: () -> Double = { Math.random() },
    private val log: (String) -> Unit = {},
) {
    enum class State { Idle, Connecting, Open, Reconnecting, Closed }

    /** What a link tells the ones listening to it. Every call has a do-nothing default. */
    interface Listener {
        fun onFrame(envelope: RelayEnvelope) {}
        fun onState(state: State) {}

        /** A frame came from the box, so the box is there to hear what is sent. */
        fun onBoxHeard() {}

        /** The socket closed, with the closing side's code and reason; a close asked for by [close] is not told. */
        fun onClosed(code: Int, reason: String) {}
        fun onError(error: LinkException) {}

        /** Frames that waited in the outbox too long to mean anything, dropped unsent. */
        fun onExpired(frames: List<ExpiredFrame>) {}

        /** A frame went onto the socket. */
        fun onSent(envelope: RelayEnvelope) {}
    }

    private class Parked(val envelope: RelayEnvelope, val atMs: Long)

    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val outbox = ArrayDeque<Parked>()
    private val events = ArrayDeque<(Listener) -> Unit>()
    private var delivering = false

    private var state = State.Idle
    private var socket: RelaySocket? = null
    private var socketOpen = false
    private var attemptCount = 0
    private var dials = 0
    private var busyStreak = 0
    private var lastReport: SocketReport? = null
    private var retry: Cancellable? = null
    private var beat: Cancellable? = null
    private var pongWait: Cancellable? = null
    private var firstWord: Cancellable? = null

    val currentState: State get() = synchronized(lock) { state }

    /** Dials made since the server last answered; the one under way included. */
    val attempts: Int get() = synchronized(lock) { attemptCount }

    /** The report of the current socket, or of the last one. */
    val socketReport: SocketReport? get() = synchronized(lock) { socket?.report ?: lastReport }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Dial, unless a socket is up or on its way. */
    fun connect() {
        synchronized(lock) {
            if (state == State.Connecting || state == State.Open || state == State.Reconnecting) return
            attemptCount = 0
            busyStreak = 0
            dialLocked()
        }
        deliver()
    }

    /** Close the socket and stay down until [connect]. The outbox is kept. */
    fun close() {
        val s: RelaySocket?
        synchronized(lock) {
            stopTimersLocked()
            retry?.cancel()
            retry = null
            s = socket
            socket = null
            socketOpen = false
            if (s != null) lastReport = s.report
            become(State.Closed)
        }
        s?.close(1000, "closing")
        deliver()
    }

    /** Pull the socket back now: redial a waiting reconnect, or check an open socket still answers. */
    fun wake() {
        synchronized(lock) {
            when (state) {
                State.Reconnecting -> dialLocked()
                State.Open -> probeLocked()
                else -> Unit
            }
        }
        deliver()
    }

    /** The network under the link changed: the same as [wake]. */
    fun networkChanged() = wake()

    /**
     * Send [type] with [payload], or park it until the socket is up. Returns the envelope id,
     * or null when the frame could not be committed.
     */
    fun send(type: String, payload: JSONObject?): String? {
        val envelope = RelayEnvelope(UUID.randomUUID().toString(), type, scheduler.now(), payload)
        val text = try {
            envelope.serialise()
        } catch (e: Exception) {
            return null
        }
        var committed = true
        synchronized(lock) {
            val s = socket
            if (state == State.Open && s != null && socketOpen && outbox.isEmpty() && write(s, envelope, text)) {
                // Sent.
            } else if (outbox.size >= outboxLimit) {
                committed = false
                emit { it.onError(LinkException(LinkException.Code.OutboxFull, "the outbox is full; $type not sent")) }
            } else {
                outbox.addLast(Parked(envelope, scheduler.now()))
            }
        }
        deliver()
        return if (committed) envelope.id else null
    }

    /**
     * Send now or never: a frame that would have to wait (the socket is down, or backed up
     * past [REALTIME_BACKLOG] bytes) is not sent, and null comes back.
     */
    fun sendRealtime(type: String, payload: JSONObject?): String? {
        val envelope = RelayEnvelope(UUID.randomUUID().toString(), type, scheduler.now(), payload)
        val sent = synchronized(lock) {
            val s = socket
            state == State.Open && s != null && socketOpen && s.waiting <= REALTIME_BACKLOG &&
                write(s, envelope, try { envelope.serialise() } catch (e: Exception) { return null })
        }
        deliver()
        return if (sent) envelope.id else null
    }

    // -- the socket --------------------------------------------------------------------------

    private fun dialLocked() {
        retry?.cancel()
        retry = null
        stopTimersLocked()
        if (config.addresses.isEmpty()) {
            emit { it.onError(LinkException(LinkException.Code.SocketFailed, "no address to dial")) }
            become(State.Closed)
            return
        }
        val endpoint = config.addresses[dials++ % config.addresses.size]
        attemptCount++
        become(State.Connecting)
        val auth = LinkAuth(config.token).forRoute(endpoint.route)
        val s = try {
            sockets.open(endpoint.url, auth)
        } catch (e: Exception) {
            log("link: could not open a socket: ${e.message}")
            emit { it.onError(LinkException(LinkException.Code.SocketFailed, e.message ?: "open failed", e)) }
            retryLocked(WebSocketProtocol.ABNORMAL, e.message.orEmpty())
            return
        }
        socket = s
        socketOpen = false
        if (keepalive.firstWordMs > 0) {
            firstWord = scheduler.schedule(keepalive.firstWordMs) { unanswered(s) }
        }
        s.listen(Events(s, auth))
    }

    private inner class Events(private val s: RelaySocket, private val auth: LinkAuth) : RelaySocket.Events {
        override fun onOpen() {
            synchronized(lock) {
                if (socket !== s) return
                socketOpen = true
                firstWord?.cancel()
                firstWord = null
                try {
                    val now = scheduler.now()
                    if (auth.inBand) s.send(auth.authFrame(UUID.randomUUID().toString(), now))
                    hello?.frame(UUID.randomUUID().toString(), now)?.let(s::send)
                } catch (e: Exception) {
                    // The socket is going; its close brings the retry.
                    log("link: the opening frames did not go out: ${e.message}")
                    return
                }
                become(State.Open)
                PlannedRestart.over()
                flushLocked(s)
                beatLocked(s)
            }
            deliver()
        }

        override fun onMessage(text: String) {
            synchronized(lock) { if (socket !== s) return }
            BoxBusy.frame(text)?.let { hint ->
                busy(s, hint)
                return
            }
            val envelope = envelopeOf(text)
            synchronized(lock) {
                if (socket !== s) return
                if (envelope != null) {
                    // The server answered: this dial is good, and so is the box.
                    attemptCount = 0
                    busyStreak = 0
                    if (envelope.type == ServerFrame.BOX_RESTARTING) PlannedRestart.heard(null, scheduler.now())
                    emit { it.onBoxHeard() }
                    emit { it.onFrame(envelope) }
                }
            }
            deliver()
        }

        override fun onClose(code: Int, reason: String) = lost(s, code, reason)

        override fun onError(error: Throwable) {
            synchronized(lock) {
                if (socket !== s) return
                emit { it.onError(LinkException(LinkException.Code.SocketFailed, error.message ?: "socket error", error)) }
            }
            deliver()
        }
    }

    /** Reads an envelope, or tells the listeners why [text] is not one. */
    private fun envelopeOf(text: String): RelayEnvelope? {
        val o = try {
            JSONObject(text)
        } catch (e: Exception) {
            synchronized(lock) { emit { it.onError(LinkException(LinkException.Code.Malformed, "not JSON", e)) } }
            return null
        }
        val v = o.optInt("v", 1)
        if (v != 1) {
            synchronized(lock) {
                emit { it.onError(LinkException(LinkException.Code.VersionMismatch, "envelope version $v")) }
            }
            return null
        }
        val type = o.opt("type") as? String
        val id = o.opt("id") as? String
        if (type.isNullOrEmpty() || id == null) {
            synchronized(lock) {
                emit { it.onError(LinkException(LinkException.Code.Malformed, "an envelope without its id or type")) }
            }
            return null
        }
        val payload = o.opt("payload")?.takeIf { it != JSONObject.NULL }
        return RelayEnvelope(id, type, o.optLong("at", 0L), payload, v)
    }

    /** The socket ended under us. */
    private fun lost(s: RelaySocket, code: Int, reason: String) {
        synchronized(lock) {
            if (socket !== s) return
            socket = null
            socketOpen = false
            lastReport = s.report
            stopTimersLocked()
            emit { it.onClosed(code, reason) }
            retryLocked(code, reason)
        }
        deliver()
    }

    private fun retryLocked(code: Int, reason: String) {
        val wait = if (BoxBusy.means(code, reason)) {
            BoxBusy.waitMs(++busyStreak)
        } else {
            backoffMs(attemptCount - 1, backoff, roll())
        }
        log("link: closed $code ${reason.trim()}; dialling again in ${wait}ms")
        become(State.Reconnecting)
        retry = scheduler.schedule(wait) { redial() }
    }

    private fun redial() {
        synchronized(lock) {
            retry = null
            if (state != State.Reconnecting) return
            dialLocked()
        }
        deliver()
    }

    /** The box is busy: hang up and come back no sooner than it asked. */
    private fun busy(s: RelaySocket, hintMs: Long) {
        synchronized(lock) {
            if (socket !== s) return
            socket = null
            socketOpen = false
            lastReport = s.report
            stopTimersLocked()
            val wait = BoxBusy.waitMs(++busyStreak, hintMs)
            emit { it.onClosed(BoxBusy.CLOSE_CODE, BoxBusy.REASON) }
            become(State.Reconnecting)
            retry = scheduler.schedule(wait) { redial() }
        }
        s.close(1000, BoxBusy.REASON)
        deliver()
    }

    /** The socket never opened in time. */
    private fun unanswered(s: RelaySocket) {
        synchronized(lock) { if (socket !== s || socketOpen) return }
        lost(s, WebSocketProtocol.ABNORMAL, "no answer in ${keepalive.firstWordMs}ms")
        s.close(1000, "no answer")
    }

    private fun flushLocked(s: RelaySocket) {
        val now = scheduler.now()
        val expired = ArrayList<ExpiredFrame>()
        while (outbox.isNotEmpty()) {
            val parked = outbox.first()
            val age = now - parked.atMs
            if (freshness.isStale(parked.envelope.type, age)) {
                outbox.removeFirst()
                expired.add(ExpiredFrame(parked.envelope.id, parked.envelope.type, age))
                continue
            }
            val text = try {
                parked.envelope.serialise()
            } catch (e: Exception) {
                outbox.removeFirst()
                continue
            }
            // A frame the socket refuses stays first in line for the next open.
            if (!write(s, parked.envelope, text)) break
            outbox.removeFirst()
        }
        if (expired.isNotEmpty()) emit { it.onExpired(expired) }
    }

    private fun write(s: RelaySocket, envelope: RelayEnvelope, text: String): Boolean = try {
        s.send(text)
        emit { it.onSent(envelope) }
        true
    } catch (e: Exception) {
        false
    }

    // -- keepalive ---------------------------------------------------------------------------

    private fun beatLocked(s: RelaySocket) {
        if (!keepalive.isEnabled) return
        beat?.cancel()
        beat = scheduler.schedule(keepalive.everyMs) {
            synchronized(lock) { if (socket === s && socketOpen) probeLocked() }
            deliver()
        }
    }

    private fun probeLocked() {
        val s = socket ?: return
        if (!keepalive.isEnabled || !socketOpen || pongWait != null) return
        beat?.cancel()
        beat = null
        try {
            s.ping { fresh -> if (fresh) answered(s) }
        } catch (e: Exception) {
            return
        }
        pongWait = scheduler.schedule(maxOf(0L, keepalive.pongWaitMs)) { silent(s) }
    }

    private fun answered(s: RelaySocket) {
        synchronized(lock) {
            if (socket !== s) return
            pongWait?.cancel()
            pongWait = null
            beatLocked(s)
        }
    }

    private fun silent(s: RelaySocket) {
        val reason = LinkKeepalive.noAnswer(keepalive.pongWaitMs)
        synchronized(lock) { if (socket !== s) return }
        lost(s, WebSocketProtocol.ABNORMAL, reason)
        s.close(1001, reason)
    }

    private fun stopTimersLocked() {
        beat?.cancel()
        beat = null
        pongWait?.cancel()
        pongWait = null
        firstWord?.cancel()
        firstWord = null
    }

    // -- telling the listeners ---------------------------------------------------------------

    private fun become(next: State) {
        if (state == next) return
        state = next
        emit { it.onState(next) }
    }

    private fun emit(event: (Listener) -> Unit) {
        events.addLast(event)
    }

    /** Tells the listeners what happened, one event at a time and in order, outside the lock. */
    private fun deliver() {
        while (true) {
            val event = synchronized(lock) {
                if (delivering) return
                val next = events.removeFirstOrNull() ?: return
                delivering = true
                next
            }
            try {
                for (listener in listeners) {
                    try {
                        event(listener)
                    } catch (e: Exception) {
                        log("link: a listener failed: $e")
                    }
                }
            } finally {
                synchronized(lock) { delivering = false }
            }
        }
    }

    companion object {
        /** The most frames that wait for a socket. */
        const val OUTBOX_LIMIT = 512

        /** The most bytes a socket may have waiting before a realtime frame is dropped. */
        const val REALTIME_BACKLOG = 64 * 1024
    }
}
