package glass.relay.bridge.day

import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.link.LinkReach
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.sound.SoundChunk
import glass.relay.bridge.sound.SoundOutcome
import glass.relay.bridge.sound.SoundRefusal
import glass.relay.bridge.sound.SoundRequest
import glass.relay.bridge.sound.SoundSession
import java.io.File

/**
 * Glass's side of the recorded-day surfaces: the `day.*` frames behind the memory
 * surface, the note, reminder and calendar lists, and the play-a-moment round trip.
 *
 * Glass is a transcriber of what the box computed, so this session decides nothing
 * about a note — it keeps the box's last lists and, until the box answers, an
 * optimistic copy carrying what the user just did. Every list is decoded complete
 * before it is published.
 */
class DaySession(
    private val link: RelaydLink,
    /** Runs work on the session's own thread. */
    private val post: (() -> Unit) -> Unit,
    /** Where the session's log lines go. */
    private val log: (String) -> Unit = {},
    private val player: MomentPlayer? = null,
    /** Where sound streams are written; handed to [sounds]. */
    private val streamDir: File? = null,
    /** Whether output is silenced right now; handed to [sounds]. */
    private val silent: () -> SilentMode = { SilentMode() },
    /** The clock; injectable for tests. */
    private val now: () -> Long = System::currentTimeMillis,
    /** Runs a block after a delay in milliseconds; the default never runs it. */
    private val later: (Long, () -> Unit) -> Unit = { _, _ -> },
    /**
     * Cuts the running recording and answers its outcome. Null makes this build
     * record no day.
     */
    private val cutRecording: ((String, (RecordingCutReply.Outcome) -> Unit) -> Unit)? = null,
) : RelaydLink.Listener {
    // ---- The published state — volatile, so a main thread reads it with no lock ----

    @Volatile
    var state: State = State(reach = LinkReach.ATTACHED)
        private set

    /** Called whenever [state] changes. */
    @Volatile
    var onChange: ((State) -> Unit)? = null

    /** The sound path: it rides this session's link and is gated on [playback]. */
    val sounds: SoundSession

    /**
     * What Glass showed last; null until the box first answers. Answers whatever
     * [ask] was last asked.
     */
    private var day: RecordedDay? = null

    /** The notes Glass showed last; null until the box first answers. */
    private var notes: NoteList? = null

    /** The calendar Glass last held; null until first answered. */
    private var calendar: RecordedCalendar? = null

    /**
     * The span Glass last asked for — [leaveCalendar] forgets it, and every
     * `day.state` that comes back re-asks it.
     */
    private var calendarSpan: Pair<String, String>? = null

    /** The reminder list Glass last held; null until the first `reminders.state` lands. */
    private var reminders: ReminderList? = null

    /**
     * What Glass asked for last — a `day.state` for anything else is not what this
     * surface wanted. "" is today, the default surface.
     */
    private var asked: String = ""

    private var listening = false
    private var open = false

    /** The box's relationship to the phone — carried through [state]. */
    private var reach: LinkReach = LinkReach.ATTACHED

    /** The moment state machine — the phone-owned half of the gate. */
    private val playback = MomentPlayback()

    init {
        // Kotlin runs initializers in declaration order, so [playback] must stay declared above
        // this block for the watcher below to reach a built machine.
        sounds =
            SoundSession(
                send = { type, payload -> link.send(type, payload) },
                player = player,
                streamDir = streamDir,
                silent = silent,
                post = post,
                log = log,
                later = later,
            )
        sounds.watcher =
            object : SoundSession.Watcher {
                // A clip is claimed only while a played moment waits for one.
                override fun claims(request: SoundRequest) = playback.awaitingSound

                override fun started(requestID: String) {
                    playback.soundStarted(requestID)
                    publish()
                }

                override fun refused(
                    requestID: String,
                    refusal: SoundRefusal,
                ) {
                    playback.refused(refusal)
                    publish()
                }

                override fun stopped(requestID: String) {
                    playback.soundStopped()
                    publish()
                }
            }
    }

    // ---- Lifecycle ----

    /** Listens for the link and reads its current state. Idempotent. */
    fun attach() {
        // The flag keeps the listener from being added twice, while the link state is still read
        // on every call so a re-attach catches up.
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // Reading the link is cheap and safe from any thread; only published
        // state crosses the thread boundary, inside onState.
        onState(link.currentState)
    }

    // The held lists, [open] and [reach] are kept as they are, and nothing is published.
    fun detach() {
        link.removeListener(this)
        listening = false
    }

    // ---- Asks ----

    /**
     * Opens a surface: asks for its day (`YYYY-MM-DD`); "" is today. The ask is
     * remembered, so a `day.state` that arrives for another day is asked again rather
     * than drawn.
     *
     * Safe to call from any thread.
     */
    fun ask(date: String = "") {
        post {
            // [asked] is set before the request goes out on this thread, so any `day.state`
            // handled afterwards is judged against the new ask.
            asked = date
            link.send("day.request", RecordedDay.request(date))
        }
    }

    /**
     * Closes the surface: the ask falls back to today.
     *
     * Safe to call from any thread.
     */
    fun leave() {
        // The held day is not cleared. The next `day.state` for another date is re-asked for today
        // instead of drawn.
        post { asked = "" }
    }

    /**
     * Asks for the calendar [from]..[to] (`YYYY-MM-DD`, local) and remembers the span.
     *
     * Safe to call from any thread.
     */
    fun askForCalendar(
        from: String,
        to: String,
    ) {
        post {
            calendarSpan = from to to
            link.send("calendar.request", RecordedCalendar.request(from, to))
        }
    }

    /** Closes the calendar: its span is no longer re-asked. */
    fun leaveCalendar() {
        // The held [calendar] stays; only the re-asking on each `day.state` stops.
        post { calendarSpan = null }
    }

    // ---- The link's declared reach ----

    override fun onState(state: RelaydLink.State) {
        post {
            val isOpen = state == RelaydLink.State.Open
            // The reach is derived from the previous reach and the new link state, not from the
            // link state alone.
            val newReach = reach.then(state)
            val reachChanged = newReach != reach
            // Publishes only on a real change, so repeated [attach] calls with an unchanged link
            // publish nothing.
            if (isOpen != open || reachChanged) {
                open = isOpen
                reach = newReach
                publish()
            }
        }
    }

    // ---- Decisions — an act on a held thing ----

    /**
     * The user took a decision on a proposal the box is holding. Optimistic: the card
     * drops from the held day now, and the box's revised `day.state` replaces this
     * list shortly.
     *
     * Safe to call from any thread.
     */
    fun decide(
        proposal: RecordedDay.Proposal,
        decision: RecordedDay.Decision,
    ) {
        post {
            val held = day
            // With no day held, this stays null and the decision is still sent. Every proposal
            // with that id is dropped.
            day = held?.copy(proposals = held.proposals.filterNot { it.id == proposal.id })
            link.send("proposal.decide", RecordedDay.decision(proposal.id, decision))
            publish()
        }
    }

    // ---- Keeping: note writes ----
    //
    // A new note appears only when the box's next list names its id; removals, pins
    // and edits apply to the held list at once, and the box's next list settles them.

    /**
     * Asks the box to create a note.
     *
     * Safe to call from any thread.
     */
    fun addNote(
        title: String,
        body: String,
        kind: String = Note.Kind.NOTE.wire,
        date: String = "",
    ) {
        // There is no optimistic row because the box assigns the id, so nothing is published here.
        post {
            link.send(
                "note.put",
                NoteList.put(
                    kind = kind,
                    date = date,
                    title = title,
                    body = body,
                ),
            )
        }
    }

    /**
     * Asks the box to delete a note.
     *
     * Safe to call from any thread.
     */
    fun removeNote(note: Note) {
        post {
            // Optimistic — the note leaves the list now.
            notes = notes?.removing(note.id)
            link.send("note.remove", NoteList.remove(note.id))
            publish()
        }
    }

    /**
     * Asks the box to pin or unpin a note; the box keeps the flag.
     *
     * Safe to call from any thread.
     */
    fun pinNote(
        note: Note,
        pinned: Boolean,
    ) {
        post {
            // Optimistic: the pin moves the note now; the box re-sorts it on the next list.
            notes = notes?.pinning(note.id, pinned, now())
            link.send("note.pin", NoteList.pin(note.id, pinned))
            publish()
        }
    }

    /**
     * Asks the box to rewrite a note.
     *
     * Safe to call from any thread.
     */
    fun editNote(
        note: Note,
        title: String,
        body: String,
        kind: String,
        subject: String,
    ) {
        post {
            // Optimistic: the edit lands in the held list at once; the box's list
            // settles it a round trip later.
            val time = now()
            notes =
                notes?.replacing(note.id) {
                    it.copy(
                        kind = kind,
                        title = title,
                        body = body,
                        subject = subject,
                        updatedAt = time,
                        editedAt = time,
                    )
                }
            // Sending the id makes this a rewrite, unlike [addNote]. No date is sent.
            link.send(
                "note.put",
                NoteList.put(
                    id = note.id,
                    kind = kind,
                    title = title,
                    body = body,
                    subject = subject,
                ),
            )
            publish()
        }
    }

    // ---- Reminders: the list acts ----
    //
    // Ticks and removals apply to the held list at once and do not wait for the box;
    // the box's list follows a round trip later either way.

    /**
     * Files a reminder with [text].
     *
     * Safe to call from any thread.
     */
    fun addReminder(text: String) {
        // There is no optimistic row here; the reminder appears with the box's next list.
        post { link.send("reminder.put", ReminderList.add(text)) }
    }

    /**
     * Ticks or un-ticks a reminder.
     *
     * Safe to call from any thread.
     */
    fun setReminderDone(
        reminder: Reminder,
        done: Boolean,
    ) {
        post {
            // Optimistic: the row appears checked now; the box's list confirms it later.
            reminders = reminders?.replacing(reminder.ticked(done, now()))
            link.send("reminder.put", ReminderList.done(reminder.id, done))
            publish()
        }
    }

    /**
     * Deletes a reminder.
     *
     * Safe to call from any thread.
     */
    fun removeReminder(reminder: Reminder) {
        post {
            // Optimistic: the row leaves now.
            reminders = reminders?.removing(reminder.id)
            link.send("reminder.remove", ReminderList.remove(reminder.id))
            publish()
        }
    }

    /**
     * Asks the assistant to carry the reminder out now.
     *
     * Safe to call from any thread.
     */
    fun doReminder(reminder: Reminder) {
        post {
            // Nothing held changes, so nothing is published.
            link.send("reminder.act", ReminderList.act(reminder.id))
            log("Reminders: asked the assistant to do ${reminder.id}")
        }
    }

    /**
     * Taps a moment of the held day: [playback] decides whether the tap plays it,
     * stops it, or does nothing on the wire. Nothing happens while no day is held.
     *
     * Safe to call from any thread.
     */
    fun play(moment: RecordedDay.Moment) {
        post {
            // A tap with no day held is dropped before [playback] sees it, and nothing is
            // published.
            val held = day ?: return@post
            when (val next = playback.tap(moment.id, now())) {
                is MomentPlayback.Action.Play -> {
                    link.send("day.play", MomentPlayback.request(held.date, next.moment))
                    log("Day: asked to hear ${next.moment} of ${held.date}")
                    // No answer within the window is a miss.
                    later(10_000L) {
                        playback.tick(now())
                        publish()
                    }
                }
                is MomentPlayback.Action.Stop -> {
                    // The local stream stops first, then the phone reports Stopped for that
                    // request itself.
                    sounds.stop(next.requestID)
                    // The phone's own result for its request.
                    link.send("sound.result", SoundOutcome.Stopped(true).payload(next.requestID))
                }
                MomentPlayback.Action.Nothing -> Unit
            }
            // This publishes after every tap, even one that led to Nothing.
            publish()
        }
    }

    // ---- Inbound frames ----

    override fun onFrame(envelope: RelayEnvelope) {
        // Sound chunks go straight to the sound session's own assembly on the
        // calling thread; every other frame is posted.
        if (envelope.type == "sound.chunk") {
            // A chunk that does not decode is dropped with no log or reply. A good one goes to
            // [sounds] on the link's calling thread, never through [post].
            SoundChunk.decode(envelope.payload)?.let { sounds.take(it) }
            return
        }
        // Every other frame is handled on the session's thread, the same thread that sets [asked]
        // and the held lists, so no lock is needed.
        post { receive(envelope) }
    }

    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "day.state" -> {
                val decoded =
                    RecordedDay.decode(envelope.payload) ?: run {
                        // Malformed, and named; the last list stands.
                        log("Day: a day.state frame could not be read; keeping the last one")
                        return
                    }
                // Every day.state re-asks the calendar span Glass holds.
                calendarSpan?.let { (from, to) ->
                    link.send("calendar.request", RecordedCalendar.request(from, to))
                }
                // A frame for a day Glass is no longer asking about is asked again
                // rather than drawn: the surface only draws what was asked for.
                if (!RecordedDay.accepts(decoded.date, asked)) {
                    // This returns before [day] changes or [publish] runs, so the last drawn day
                    // stays. The calendar span above was already re-asked, even for this rejected
                    // frame.
                    link.send("day.request", RecordedDay.request(asked))
                    return
                }
                // The box's list replaces the held day outright, and any optimistic drop made by
                // [decide] with it.
                day = decoded
            }
            "recording.cut" -> {
                // A malformed cut request gets no `recording.result` at all.
                val request = RecordingCutRequest.decode(envelope.payload) ?: return
                val cut = cutRecording
                if (cut == null) {
                    // Without [cutRecording], every cut is answered Off at once under the
                    // request's own id.
                    link.send(
                        "recording.result",
                        RecordingCutReply(request.requestID, RecordingCutReply.Outcome.Off).payload,
                    )
                    log("Day: recording.cut ${request.requestID} answered off — this build records no day")
                    return
                }
                // The reply goes out whenever the cut answers, under the same requestID. Nothing
                // is published because no held state changed.
                cut(request.requestID) { outcome ->
                    link.send("recording.result", RecordingCutReply(request.requestID, outcome).payload)
                }
                return
            }
            "notes.state" -> {
                val decoded =
                    NoteList.decode(envelope.payload) ?: run {
                        log("Notes: a notes.state frame could not be read; keeping the last one")
                        return
                    }
                notes = decoded
            }
            "calendar.state" -> {
                val decoded =
                    RecordedCalendar.decode(envelope.payload) ?: run {
                        log("Calendar: a calendar.state frame could not be read; keeping the last one")
                        return
                    }
                calendar = decoded
            }
            "sound.play" -> {
                // [sounds] handles this itself, and the watcher publishes when playback moves, so
                // this frame skips [publish].
                sounds.receive(envelope)
                return
            }
            "sound.stop" -> {
                sounds.receive(envelope)
                return
            }
            "reminders.state" -> {
                val decoded =
                    ReminderList.decode(envelope.payload) ?: run {
                        log("Reminders: a reminders.state frame could not be read; keeping the last one")
                        return
                    }
                reminders = decoded
            }
            else -> return
        }
        // Only frames that replaced a held list reach here. Unknown types, rejected days and
        // malformed lists return earlier and publish nothing.
        publish()
    }

    // The live [playback] is never handed out: [State] gets what `copy()` returns, so readers on
    // other threads don't share the machine.
    private fun publish() {
        val next =
            State(
                day = day,
                notes = notes,
                linkOpen = open,
                reach = reach,
                playback = playback.copy(),
                calendar = calendar,
                reminders = reminders,
            )
        // [state] is written before [onChange] runs, so a listener that reads [state] sees the
        // same value it was handed.
        state = next
        onChange?.invoke(next)
    }

    /** What the surfaces show, and the link's declared reach of a box. */
    data class State(
        val day: RecordedDay? = null,
        val notes: NoteList? = null,
        val linkOpen: Boolean = false,
        /** The box's reach. */
        val reach: LinkReach = LinkReach.NO_BOX,
        /** A copy of the moment playback, for the button's drawing. */
        val playback: MomentPlayback = MomentPlayback(),
        /** The last calendar the box sent; null before the first answer. */
        val calendar: RecordedCalendar? = null,
        /** The last reminder list the box sent; null until the first answer. */
        val reminders: ReminderList? = null,
    )

    /** The player the day's moments are heard through. */
    interface MomentPlayer : SoundSession.Player
}
