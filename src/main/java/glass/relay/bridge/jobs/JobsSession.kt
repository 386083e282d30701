package glass.relay.bridge.jobs

import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.live.LiveScreenBoard
import glass.relay.bridge.live.LiveScreenUpdate
import org.json.JSONObject

/**
 * The jobs board's live link. It owns the one link listener, the
 * session list, each job's transcript window, the local sessions'
 * feed and the live screen cards, and publishes a [JobsState] after
 * every change.
 *
 * Every mutation runs through [post], and every link call made in
 * response stays on it.
 */
class JobsSession(
    private val link: RelaydLink,
    private val scheduler: LinkScheduler,
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
) : RelaydLink.Listener {

    private val directory = SessionDirectory()
    private val feed = SessionFeed()
    private val transcripts = mutableMapOf<String, SessionTranscript>()
    private val transcriptAt = mutableMapOf<String, Long>()
    private val notes = mutableMapOf<String, JobNote>()
    private val sends = mutableMapOf<String, Sent>()
    private val supervises = mutableMapOf<String, Switched>()
    private val answers = mutableMapOf<String, Asked>()
    private val screens = LiveScreenBoard()

    // linkOpen, the maps and noteSerial are only touched inside post blocks.
    private var linkOpen = false
    private var listening = false
    private var noteSerial = 0
    private val noteSerials = mutableMapOf<String, Int>()

    /** Supplies the newest row, handed to the screen board with live updates. */
    @Volatile
    var newestRow: () -> String? = { null }

    @Volatile
    var onChange: ((JobsState) -> Unit)? = null

    @Volatile
    var state = JobsState()
        private set

    /**
     * Registers the link listener the session stream rides, and seats
     * it with the link's live state. Idempotent.
     */
    fun attach() {
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // This runs even when already listening, so calling attach again republishes the current
        // link state.
        onState(link.currentState)
    }

    /** Drops the listener and marks the link closed; keeps every cache. */
    fun detach() {
        // The listener goes at once, but linkOpen clears through post, after work already queued.
        link.removeListener(this)
        listening = false
        post {
            linkOpen = false
            publish()
        }
    }

    /** Re-reads the session list when the link is open. */
    fun refresh() {
        post {
            if (!linkOpen) return@post
            link.send("session.command", SessionDirectory.command(verb = SessionVerb.List, session = ""))
        }
    }

    /** Requests a job's transcript window when the link is open. */
    fun loadTranscript(rowID: String) {
        post {
            // A row missing from the directory is ignored before the link state is checked.
            val session = directory.byRow(rowID) ?: return@post
            if (!linkOpen) return@post
            link.send("transcript.request", JobFrame.transcriptRequest(session))
        }
    }

    /**
     * Sends one operator message to a job. A vanished row or blank text
     * is dropped, an offline or unsent message is a held fault on
     * [rowID], and a message the daemon does not acknowledge within
     * [SEND_ANSWER_WITHIN_MS] faults as well.
     */
    fun send(rowID: String, text: String) {
        post {
            val session = directory.byRow(rowID) ?: return@post
            val clean = text.trim()
            if (clean.isEmpty()) return@post
            // fault returns Unit, so this files the note and ends the block.
            if (!linkOpen) return@post fault(rowID, OFFLINE, session.computer)
            val frame = SessionDirectory.command(
                verb = SessionVerb.Send,
                session = session.id,
                computer = session.computer,
                text = clean,
            )
            val id = link.send("session.command", frame)
                ?: return@post fault(rowID, unsent("session.command"), session.computer)
            // A new send clears the row's previous note.
            notes.remove(rowID)
            // The run state is captured at send time; the ack uses it to choose Delivered or
            // Queued.
            sends[id] = Sent(rowID, session.state, session.computer)
            publish()
            scheduler.schedule(SEND_ANSWER_WITHIN_MS) {
                post {
                    // The timeout acts only if the id is still pending. An "ack" or "error" for
                    // this id removes it first, which turns a late timer into a no-op.
                    val sent = sends.remove(id) ?: return@post
                    fault(sent.rowID, unanswered(SEND_ANSWER_WITHIN_MS), sent.computer)
                }
            }
        }
    }

    /** Asks the daemon to cancel a job. */
    fun stop(rowID: String) {
        post {
            val session = directory.byRow(rowID) ?: return@post
            link.send(
                "session.command",
                SessionDirectory.command(
                    verb = SessionVerb.Cancel,
                    session = session.id,
                    computer = session.computer,
                ),
            )
        }
    }

    /**
     * Answers a session's pending request with an option, free text, or
     * both. An answer the daemon does not acknowledge within
     * [ANSWER_WITHIN_MS] becomes a fault on the row.
     */
    fun answer(rowID: String, request: SessionRequest, option: String? = null, text: String? = null) {
        post {
            val session = directory.byRow(rowID) ?: return@post
            if (!linkOpen) return@post fault(rowID, OFFLINE, session.computer)
            val id = link.send(
                "session.command",
                SessionDirectory.command(verb = SessionVerb.Answer, session = session.id, computer = session.computer, text = text, question = request.id, option = option, decision = request.decision(option)),
            ) ?: return@post fault(rowID, unsent("session.command"), session.computer)
            answers[id] = Asked(request.id, rowID, session.computer)
            publish()
            scheduler.schedule(ANSWER_WITHIN_MS) {
                post {
                    val asked = answers.remove(id) ?: return@post
                    fault(asked.rowID, unanswered(ANSWER_WITHIN_MS), asked.computer)
                }
            }
        }
    }

    /**
     * Turns supervision of a session on or off. [onDone] learns whether
     * the daemon acknowledged it. With [approvals], an acknowledgement
     * re-reads the session list and a failure files an empty fault.
     */
    fun supervise(rowID: String, on: Boolean, approvals: Boolean = false, onDone: ((Boolean) -> Unit)? = null) {
        post {
            val session = directory.byRow(rowID) ?: return@post
            val switched = Switched(rowID, session.computer, approvals, onDone)
            if (!linkOpen) return@post switched(switched, OFFLINE)
            val payload = JSONObject()
                .put("command", "supervise")
                .put("session", session.id)
                .put("computer", session.computer)
                .put("on", on)
            val id = link.send("session.command", payload)
                ?: return@post switched(switched, unsent("session.command"))
            supervises[id] = switched
            // A supervise switch waits 30 s, the same as an answer; a send waits 15 s.
            scheduler.schedule(30_000L) {
                post {
                    val s = supervises.remove(id) ?: return@post
                    switched(s, unanswered(30_000L))
                }
            }
        }
    }

    override fun onState(state: RelaydLink.State) {
        post {
            // Every state other than Open counts as closed.
            linkOpen = state == RelaydLink.State.Open
            publish()
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        post { receive(envelope) }
    }

    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "session.list" -> directory.apply(envelope)
            "session.said" -> {
                val line = SessionSaidLine.decode(envelope) ?: return
                // An unroutable line changes nothing, so it earns no publish.
                feed.apply(line.copy(at = scheduler.now())) ?: return
            }
            "transcript.window" -> {
                val window = SessionTranscript.decode(envelope) ?: return
                window.error?.let { log("transcript window for ${window.rowID}: $it") }
                transcripts[window.rowID] = window
                transcriptAt[window.rowID] = scheduler.now()
            }
            "activity.snapshot" -> {
                val snapshot = LiveScreenUpdate.decodeSnapshot(envelope)
                screens.apply(
                    snapshot.first,
                    truncated = snapshot.second,
                    anchor = newestRow(),
                )
            }
            "activity" -> {
                val update = LiveScreenUpdate.decode(envelope) ?: return
                // The newest row is offered only when this job has no card yet.
                val recover = screens.cards.none { it.job == update.job }
                screens.apply(update, anchor = if (recover) newestRow() else null)
            }
            "ack" -> {
                // "re" echoes the id that link.send returned. It is matched against sends, then
                // supervises, then answers, and each id settles at most once because it is removed
                // on match.
                val echo = envelope.payloadObject()?.opt("re") as? String ?: return
                sends.remove(echo)?.let { sent ->
                    link.send(
                        "session.command",
                        SessionDirectory.command(verb = SessionVerb.List, session = ""),
                    )
                    directory.byRow(sent.rowID)?.let {
                        link.send("transcript.request", JobFrame.transcriptRequest(it))
                    }
                    note(
                        sent.rowID,
                        if (JobStatus.delivered(sent.state)) JobNote.Delivered else JobNote.Queued,
                        held = false,
                    )
                    // The note above already published, so the shared publish below is skipped.
                    return
                }
                // Settling a switch may publish through fault; receive itself does not publish
                // here.
                supervises.remove(echo)?.let { return switched(it, null) }
                answers.remove(echo) ?: return
                // The answer is settled once removed. The board republishes whether or not the
                // list request went out.
                link.send(
                    "session.command",
                    SessionDirectory.command(verb = SessionVerb.List, session = ""),
                )
            }
            "error" -> {
                val obj = envelope.payloadObject()
                val echo = obj?.opt("re") as? String ?: return
                // Errors echoing an id this session is not waiting on are dropped without a log
                // line or publish.
                if (!sends.containsKey(echo) && !supervises.containsKey(echo) && !answers.containsKey(echo)) return
                // The reason is the non-empty "message", else "code", else an empty string.
                val why = (obj.opt("message") as? String)?.takeIf { it.isNotEmpty() }
                    ?: (obj.opt("code") as? String).orEmpty()
                log("session.command $echo refused: $why")
                sends.remove(echo)?.let {
                    return fault(it.rowID, why, it.computer)
                }
                supervises.remove(echo)?.let {
                    return switched(it, why)
                }
                answers.remove(echo)?.let {
                    return fault(it.rowID, why, it.computer)
                }
                return
            }
            else -> return
        }
        // Reached for list, transcript, snapshot, activity, said lines that changed the feed, and
        // acknowledged answers.
        publish()
    }

    /** Files a held fault note on a row. */
    private fun fault(rowID: String, why: String, computer: String) {
        note(rowID, JobNote.Fault(SessionPage.sendFault(why, computer)), held = true)
    }

    /**
     * Settles a supervise request. An acknowledged switch with approvals
     * re-reads the session list; a failure files a fault on the row,
     * empty when approvals were asked for. [Switched.onDone] then learns
     * whether it succeeded.
     */
    private fun switched(switched: Switched, error: String?) {
        if (error == null) {
            if (switched.approvals) {
                link.send(
                    "session.command",
                    SessionDirectory.command(verb = SessionVerb.List, session = ""),
                )
            }
        } else {
            // With approvals the fault text is empty, whatever the daemon said.
            fault(switched.rowID, if (switched.approvals) "" else error, switched.computer)
        }
        // onDone runs last, after any list request or fault note.
        switched.onDone?.invoke(error == null)
    }

    private fun note(rowID: String, note: JobNote, held: Boolean) {
        notes[rowID] = note
        // The serial counts every note on every row and is read back by the clear timer.
        val serial = ++noteSerial
        noteSerials[rowID] = serial
        publish()
        if (!held) {
            // A note that is not held clears itself unless a newer one replaced it.
            scheduler.schedule(3_000L) {
                post {
                    // Both checks must hold. No note may have been filed on this row since this
                    // one, and this row must still hold this note; otherwise the note stays.
                    if (noteSerials[rowID] == serial && notes[rowID] == note) {
                        notes.remove(rowID)
                        publish()
                    }
                }
            }
        }
    }

    private fun publish() {
        val local = buildMap {
            for (session in directory.all) {
                // Only sessions with an empty computer are local, and sessions with no feed lines
                // are left out of the map.
                if (session.computer.isNotEmpty()) continue
                feed.lines(session.id).takeIf { it.isNotEmpty() }?.let { put(session.id, it) }
            }
        }
        // Maps and sets are copied so a published state does not change with later mutations.
        state = JobsState(
            sessions = directory.all,
            unreached = directory.unreached,
            transcripts = transcripts.toMap(),
            transcriptAtMs = transcriptAt.toMap(),
            live = local,
            linkOpen = linkOpen,
            notes = notes.toMap(),
            answering = answers.values.mapTo(mutableSetOf()) { it.request },
            liveScreens = screens.snapshot(),
            sending = sends.values.mapTo(mutableSetOf()) { it.rowID },
        )
        onChange?.invoke(state)
    }

    private data class Sent(val rowID: String, val state: SessionRunState, val computer: String)

    private data class Switched(
        val rowID: String,
        val computer: String,
        val approvals: Boolean,
        val onDone: ((Boolean) -> Unit)?,
    )

    private data class Asked(val request: String, val rowID: String, val computer: String)

    companion object {
        const val SEND_ANSWER_WITHIN_MS = 15_000L
        const val ANSWER_WITHIN_MS = 30_000L
        const val OFFLINE = "Your AI is offline."

        internal fun unanswered(withinMs: Long): String = "no answer to session.command in ${withinMs}ms"
        internal fun unsent(type: String): String =
            "could not send a $type frame"
    }
}
