package glass.relay.bridge.link

import glass.relay.bridge.box.BoxWake
import glass.relay.bridge.yourai.BoxLinkHealth

/**
 * Holds ONE underlying [RelaydLink] and shares it across every attached [User].
 *
 * Lifecycle:
 *  - The link is (re)built whenever [config] yields a changed or first config.
 *  - Attached [User]s are handed the link, its scheduler and the config on every build.
 *  - The socket stays connected while at least one [Hold] is held; releasing the
 *    last hold closes it.
 */
class AppLink(
    /** Current link config, or null when unconfigured. */
    private val config: () -> LinkConfig?,
    /** Builds the tunnel from a fully-specified config. */
    private val open: (LinkConfig) -> Opened,
    private val heartbeat: () -> Unit = {},
    private val wake: () -> Unit = {},
    private val log: (String) -> Unit = {},
    /** Called when the box keeps refusing the link, to ask the account for a new credential. */
    private val repair: () -> Unit = {},
    /** Link state changes, worded for display. */
    private val state: (String) -> Unit = {},
) {
    /**
     * A subscriber. Between [attached] and [detached], the link, the scheduler and the
     * config handed in are the current ones.
     */
    interface User {
        /**
         * Called under the AppLink lock, both on a rebuild and when added while a link is built.
         */
        fun attached(
            link: RelaydLink,
            scheduler: LinkScheduler,
            config: LinkConfig,
        )

        fun detached()
    }

    /** What a rebuild produced: the link plus the scheduler it runs on. */
    class Opened(
        val link: RelaydLink,
        val scheduler: LinkScheduler,
        val shutdown: () -> Unit = {},
    )

    /** Why a session should keep the link open. Dropping the last hold closes it. */
    enum class Hold { Front, Voice, Capture, Glasses, Sync, Work }

    private inner class Watch(
        private val scheduler: LinkScheduler,
    ) : RelaydLink.Listener {
        // Latest cached state per type for the resolvers and the overlay to read.
        @Volatile var voiceState: RelayEnvelope? = null

        @Volatile var talkState: RelayEnvelope? = null

        @Volatile var answerState: RelayEnvelope? = null

        /** The day. */
        @Volatile var dayState: RelayEnvelope? = null

        /** Your notes. */
        @Volatile var notesState: RelayEnvelope? = null

        /** Your reminders. */
        @Volatile var remindersState: RelayEnvelope? = null

        /** Your apps' own menus. */
        @Volatile var appsList: RelayEnvelope? = null

        // Guards [beat], [open], [openedAtMs], [lastWakeAskMs] and [health].
        private val beatLock = Any()
        /**
         * Non-null only while open, and at most one beat is pending at a time.
         */
        private var beat: Cancellable? = null
        private var open = false

        /** When this connection came up. Turns a close into a measured lifetime. */
        private var openedAtMs: Long? = null

        /** When a wake was last asked for; rate-limits the asks. */
        private var lastWakeAskMs = 0L

        private val health = BoxLinkHealth()

        /**
         * Every frame counts toward health, including types that are not cached below.
         */
        override fun onFrame(envelope: RelayEnvelope) {
            // A frame is evidence of life for the health gate.
            synchronized(beatLock) { health.frame(envelope.type) }

            // Each cache keeps only the latest frame of its type. Frames of other types are not
            // kept.
            when (envelope.type) {
                "voice.state" -> {
                    voiceState = envelope
                }
                "talk.state" -> {
                    talkState = envelope
                }
                "answer.state" -> {
                    answerState = envelope
                }
                "day.state" -> {
                    dayState = envelope
                }
                "notes.state" -> {
                    notesState = envelope
                }
                "reminders.state" -> {
                    remindersState = envelope
                }
                "apps.list" -> {
                    appsList = envelope
                }
            }
        }

        override fun onState(state: RelaydLink.State) {
            val isOpen = state == RelaydLink.State.Open
            synchronized(beatLock) {
                // A repeated state is ignored, so a second Open neither restarts the beat nor
                // resets the open time.
                if (isOpen == open) return
                open = isOpen
                beat?.cancel()
                beat = null
            }
            if (isOpen) {
                synchronized(beatLock) { openedAtMs = scheduler.now() }
                beatNow()
            }
        }

        override fun onClosed(code: Int, reason: String) {
            // A closed socket always says why it closed.
            state("link: closed $code ${reason.trim()}".trimEnd())
            val now = scheduler.now()
            val ask: Boolean
            synchronized(beatLock) {
                // Checked and recorded under one lock so two racing closes cannot both ask. The
                // time is recorded only when an ask goes out.
                ask = BoxWake.meansAsleep(code, reason) && BoxWake.shouldAsk(now, lastWakeAskMs)
                if (ask) lastWakeAskMs = now
            }
            if (ask) {
                log("link: the box is asleep; asking for it")
                wake()
            }

            // Measure it now: the open that follows this close will erase it.
            val refusedAgain: Boolean
            val disconnectedByUser: Boolean
            synchronized(beatLock) {
                val openedAt = openedAtMs
                // Cleared so a second close with no open between is treated as unopened, not
                // measured twice. A null openedAt means the socket never opened.
                openedAtMs = null
                // Only a connection that actually opened can count as disconnected by its owner.
                disconnectedByUser = openedAt != null && health.closesDisconnected(code, reason)
                refusedAgain =
                    if (openedAt == null) health.unopened(code, reason) else health.closed(code, reason, now - openedAt)
            }
            // When both hold, repair wins and the disconnect is not logged.
            if (refusedAgain) {
                log("link: the box has refused us 3 times; asking the account for a credential")
                repair()
            } else if (disconnectedByUser) {
                log("link: this phone was disconnected by its owner; not asking for a new credential")
            }
        }

        override fun onExpired(frames: List<ExpiredFrame>) {
            for (f in frames) {
                // The age is shown in whole seconds, truncated: 2999 ms logs as 2s.
                log("link: dropped a ${f.type} unsent, ${f.ageMs / 1000}s in the outbox, too old to mean anything")
            }
        }

        private fun beatNow() {
            synchronized(beatLock) {
                if (!open) return
                beat?.cancel()
                // Re-arms every 300_000 ms (five minutes) while open. The old beat is cancelled
                // first so only one stays pending.
                beat = scheduler.schedule(300_000L) { beatNow() }
            }
            // Runs outside the lock, so a close landing just after the open check can still let
            // this one heartbeat out.
            heartbeat()
        }

        fun stop() {
            synchronized(beatLock) {
                // A beat already under way then returns at its open check without sending.
                open = false
                beat?.cancel()
                beat = null
            }
        }
    }

    private val lock = Any()
    // Insertion-ordered, so attach order is kept. Adding the same user twice is ignored.
    private val users = LinkedHashSet<User>()
    private val holds = LinkedHashSet<Hold>()

    private var current: Opened? = null
    private var watch: Watch? = null

    /** The config the current [current] link was built for. */
    private var currentConfig: LinkConfig? = null

    /** The live link, or null when not configured. */
    val link: RelaydLink?
        get() =
            synchronized(lock) {
                current?.link
            }

    /** The holds currently keeping the link connected. Safe to read from any thread. */
    val held: Set<Hold>
        get() =
            synchronized(lock) { holds.toSet() }

    // Cached state for callers that need to prime a fresh screen.
    val lastVoiceState: RelayEnvelope?
        get() = watch?.voiceState
    val lastTalkState: RelayEnvelope?
        get() = watch?.talkState
    val lastAnswerState: RelayEnvelope?
        get() = watch?.answerState
    val lastDayState: RelayEnvelope?
        get() = watch?.dayState
    val lastNotesState: RelayEnvelope?
        get() = watch?.notesState
    val lastRemindersState: RelayEnvelope?
        get() = watch?.remindersState
    val lastAppsList: RelayEnvelope?
        get() = watch?.appsList

    /** Attach a consumer. If a link is already built, it is handed over at once. */
    fun add(user: User) {
        synchronized(lock) {
            if (!users.add(user)) return
            val built = current
            if (built != null) {
                // build always sets currentConfig together with current, so this check holds.
                user.attached(built.link, built.scheduler, checkNotNull(currentConfig))
            }
        }
    }

    /** Detach a consumer. The link itself stays as it is. */
    fun remove(user: User) {
        synchronized(lock) {
            // The socket is kept up by holds, not users.
            if (users.remove(user) && current != null) {
                user.detached()
            }
        }
    }

    /** Replay the cached snapshot and link state to one concrete listener. */
    fun replay(listener: RelaydLink.Listener) {
        // Only voice, talk and answer are replayed. Nothing is sent when no link is built.
        link?.let { transport ->
            listener.onState(transport.currentState)
            lastVoiceState?.let(listener::onFrame)
            lastTalkState?.let(listener::onFrame)
            lastAnswerState?.let(listener::onFrame)
        }
    }

    /** Rebuild the link if the config changed or no link is built. No-op while unconfigured. */
    fun refresh() {
        synchronized(lock) {
            val cfg = config()
            // Configs are compared with equals. A config that turns null tears the link down and
            // leaves it unbuilt.
            if (cfg != currentConfig || current == null) {
                teardown()
                if (cfg != null) {
                    build(cfg)
                    // A rebuild while something still holds the link has to reconnect.
                    if (holds.isNotEmpty()) current?.link?.connect()
                }
            }
        }
    }

    /** Ask for the link to be up for a reason outlasting any single user. Connects immediately. */
    fun hold(why: Hold) {
        synchronized(lock) {
            holds.add(why)
            // synchronized is reentrant, so refresh runs under the same lock. The hold is added
            // first so a rebuild inside refresh reconnects.
            refresh()
            val built = current?.link ?: return
            built.connect()
            if (why == Hold.Front) built.wake()
        }
    }

    fun release(why: Hold) {
        synchronized(lock) {
            // Releasing a hold that is not held does nothing. Only dropping the last one closes
            // the link.
            if (holds.remove(why) && holds.isEmpty()) current?.link?.close()
        }
    }

    /** Pull a held socket back now, instead of letting it notice in its own time. */
    fun wakeLink() {
        synchronized(lock) {
            if (holds.isNotEmpty()) current?.link?.wake()
        }
    }

    /** The network under the link changed. A no-op while nothing holds the link. */
    fun networkChanged() {
        synchronized(lock) {
            if (holds.isNotEmpty()) current?.link?.networkChanged()
        }
    }

    private fun build(cfg: LinkConfig) {
        val opened = open(cfg)
        // The listener is added before any consumer is handed the link.
        val w = Watch(opened.scheduler).also { opened.link.addListener(it) }
        current = opened
        currentConfig = cfg
        watch = w
        // Hand every attached consumer the new link.
        for (u in users.toList()) u.attached(opened.link, opened.scheduler, cfg)
        log("link: built for ${cfg.addresses.size} address(es)")
    }

    private fun teardown() {
        val c = current ?: return
        // Consumers are detached first. The watch is then stopped so no beat fires on the closing
        // link, and only then does the link close and shut down.
        for (u in users.toList()) u.detached()
        watch?.let {
            c.link.removeListener(it)
            it.stop()
        }
        c.link.close()
        c.shutdown()
        current = null
        currentConfig = null
        watch = null
    }
}
