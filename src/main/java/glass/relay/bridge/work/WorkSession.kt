package glass.relay.bridge.work

import glass.relay.bridge.link.Cancellable
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

/**
 * The phone's side of the box's work engine, as plain Kotlin.
 *
 * One session sits on one relay link. It rebuilds the work board from its frames, times out every
 * `work.act` it sends, turns a refusal into a notice, and keeps a short sentence about a settled act.
 *
 * Thread rule: every decision rides the serial `post`, so the board, the notices and the pending asks
 * are only ever touched on that one worker.
 */
class WorkSession(
    private val link: RelaydLink,
    /** The timer every `work.act` waits on. */
    private val scheduler: LinkScheduler,
    /** Runs every read and every write back to back. */
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
) : RelaydLink.Listener {

    data class State(
        val board: WorkBoardState = WorkBoardState(),
        val read: WorkRead = WorkRead.Reading,
        val notices: Map<String, WorkRefusal> = emptyMap(),
        val acting: Set<String> = emptySet(),
        val passed: List<String> = emptyList(),
        /** The latest sentence about a settled act, cleared after a short hold. */
        val said: WorkSaid? = null,
    ) {
        /**
         * Null until some read has given the board an `at`.
         */
        val drawn: WorkBoardState? get() = if (board.at != null) board else null
    }

    /** One sent ask waiting on its answer or its timeout. */
    private class Pending(
        val about: String?,
        val done: (WorkResult?, WorkLinkFailure?) -> Unit,
        val timer: Cancellable,
    )

    // Written only on the worker; volatile so any thread can read the latest snapshot.
    @Volatile
    var state: State = State()
        private set

    /** Best-effort lifecycle cue: the link turns Open while this session is watching. */
    @Volatile
    var onOpened: (() -> Unit)? = null

    /** Whether the link is open; false until its state is first read. */
    val isOpen: Boolean get() = open

    // Everything below is touched only on the serial worker, except the volatile `open` switch.
    private var board = WorkBoardState()
    private var read: WorkRead = WorkRead.Reading
    private val notices = LinkedHashMap<String, WorkRefusal>()
    private val acting = LinkedHashSet<String>()
    private var passed: List<String> = emptyList()
    private var said: WorkSaid? = null
    private val pending = LinkedHashMap<String, Pending>()
    private var saidGoes: Cancellable? = null
    @Volatile private var open = false
    private var listening = false

    /** Start watching the link. Idempotent: the listener is added only once. */
    fun attach() {
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // Reads the current link state now, so `open` is right even if no state change ever
        // arrives.
        onState(link.currentState)
    }

    /** Stop watching the link: every pending clock cancels and nothing stays in flight. */
    fun detach() {
        link.removeListener(this)
        listening = false
        post {
            val left = pending.values.toList()
            pending.clear()
            for (entry in left) {
                entry.timer.cancel()
                settle(entry.about, null, WorkLinkFailure.Closed, entry.done)
            }
            acting.clear()
            publish()
        }
    }

    // ---- The read --------------------------------------------------------------------------------

    /** Hand this the read's outcome every time a fresh one lands. */
    fun read(outcome: WorkBoardRead) = post {
        board = WorkBoardState.afterRead(board, outcome)
        when (outcome) {
            is WorkBoardRead.Board -> read = WorkRead.Read
            is WorkBoardRead.Failed -> if (board.at == null) read = WorkRead.Failed(outcome.fault)
            WorkBoardRead.Absent -> {
                // With no board, the passed ids go too.
                passed = emptyList()
                read = WorkRead.Absent
            }
        }
        publish()
    }

    /** The box is no longer linked: its board is dropped. */
    fun unlinked() = post {
        board = WorkBoardState()
        read = WorkRead.Absent
        said = null
        publish()
    }

    /** Replace the passed ids and publish them. */
    fun setPassed(ids: List<String>) = post {
        passed = ids
        publish()
    }

    // ---- The write --------------------------------------------------------------------------------

    /**
     * Send [act], hold the dot on [about] until it lands, and hand the outcome to [done] no matter
     * what killed it. Every early-out here is a settlement: a wire that never sent must not leave a
     * handle drawn going on forever.
     */
    fun act(
        act: WorkAct,
        about: String?,
        timeoutMs: Long = ACT_TIMEOUT_MS,
        done: (WorkResult?, WorkLinkFailure?) -> Unit = { _, _ -> },
    ) = post {
        if (about != null) {
            acting.add(about)
            // A new act on a handle wipes that handle's old notice and sentence, so stale words
            // don't sit beside the new dot.
            notices.remove(about)
            if (said?.about == about) said = null
        }
        // The dot on `about` is already raised, so this early-out must still settle, or the handle
        // would stay in `acting`.
        if (!open) {
            settle(about, null, WorkLinkFailure.Closed, done)
            return@post
        }
        val id = link.send("work.act", WorkWire.payload(act))
        // A null id means the frame never went out; this is reported as Closed, the same as a link
        // that was shut.
        if (id == null) {
            settle(about, null, WorkLinkFailure.Closed, done)
            return@post
        }
        val timer = scheduler.schedule(timeoutMs) {
            post {
                // The answer and this timeout race on the worker. Whichever removes the entry
                // first settles it, and the other finds nothing and stops.
                val late = pending.remove(id) ?: return@post
                settle(late.about, null, WorkLinkFailure.Timeout, late.done)
            }
        }
        pending[id] = Pending(about, done, timer)
        publish()
    }

    /** The look: one `job.seen` `work.act` from the phone, sent only when the box knows work and the link is open. */
    fun looked() = post {
        // The look is skipped silently; there is no callback to settle.
        if (!read.boxKnowsWork || !open) return@post
        val id = link.send(
            "work.act",
            WorkWire.payload(
                WorkAct("job.seen", "phone"),
            ),
        ) ?: return@post
        // Registered only so its answer or its clock clears the entry; nothing waits on the outcome.
        val timer = scheduler.schedule(LOOK_TIMEOUT_MS) {
            post { pending.remove(id) }
        }
        pending[id] = Pending(null, { _, _ -> }, timer)
    }

    // ---- The link --------------------------------------------------------------------------------

    override fun onState(state: RelaydLink.State) {
        post {
            val isOpen = state == RelaydLink.State.Open
            // Announce only the transition into Open, not every repeated Open state.
            if (isOpen && !open) onOpened?.invoke()
            // Set on the worker but volatile, so `isOpen` can be read from any thread.
            open = isOpen
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        post { receive(envelope) }
    }

    private fun receive(envelope: RelayEnvelope) {
        when (val type = envelope.type) {
            in WorkWire.inbound -> {
                val next = board.apply(envelope) ?: return
                board = next
                publish()
            }
            "ack" -> {
                val payload = envelope.payloadObject() ?: return
                val id = payload.opt("re") as? String ?: return
                // An answer whose ask already timed out, or that was never sent from here, has no
                // entry and is dropped.
                val waiting = pending.remove(id) ?: return
                waiting.timer.cancel()
                // Only an explicit `ok` of false counts as a refusal. An absent `ok` is treated as
                // delivered.
                if (payload.opt("ok") == false) {
                    settle(waiting.about, null, WorkLinkFailure.Refused(REFUSED), waiting.done)
                } else {
                    settle(waiting.about, WorkWire.result(envelope), null, waiting.done)
                }
            }
            "error" -> {
                val payload = envelope.payloadObject() ?: return
                val id = payload.opt("re") as? String ?: return
                val waiting = pending.remove(id) ?: return
                waiting.timer.cancel()
                // The reason shown prefers the message, then the code, then the fixed `REFUSED`
                // text.
                val reason = (payload.opt("message") as? String) ?: (payload.opt("code") as? String) ?: REFUSED
                log("work: the box refused a work.act")
                settle(waiting.about, null, WorkLinkFailure.Refused(reason), waiting.done)
            }
        }
    }

    // ---- Settling --------------------------------------------------------------------------------

    private fun settle(
        about: String?,
        result: WorkResult?,
        failure: WorkLinkFailure?,
        done: (WorkResult?, WorkLinkFailure?) -> Unit,
    ) {
        if (about != null) acting.remove(about)
        when {
            // A failure wins over any result, and an act with no `about` leaves no notice.
            failure != null -> if (about != null) notices[about] = WorkWords.refusal(failure)
            // Settling with no result and no failure counts as success: no notice is raised.
            result == null || result.ok != false -> {
                // A delivered result's rows go on the board now, ahead of the next read.
                if (result != null) {
                    // Rows are keyed by id, so a returned row replaces the board's copy of the
                    // same id.
                    board = board.copy(
                        jobs = if (result.job != null) board.jobs + (result.job.id to result.job) else board.jobs,
                        outputs = if (result.output != null) board.outputs + (result.output.id to result.output) else board.outputs,
                        proposals = if (result.proposal != null) board.proposals + (result.proposal.id to result.proposal) else board.proposals,
                        rules = if (result.rule != null) board.rules + (result.rule.id to result.rule) else board.rules,
                    )
                    if (about != null) WorkSaid.of(result, about)?.let { say(it) }
                }
            }
            else -> if (about != null) notices[about] = WorkWords.refusal(result)
        }
        publish()
        // `done` runs after publish, so the callback already sees the settled state.
        done(result, failure)
    }

    // Shows the sentence, then clears it after a hold unless a newer one has replaced it.
    private fun say(words: WorkSaid) {
        said = words
        saidGoes?.cancel()
        saidGoes = scheduler.schedule(SAY_HOLDS_MS) {
            post {
                // If `said` has changed since, a newer sentence or a cleared one, this hold does
                // nothing.
                if (said != words) return@post
                said = null
                publish()
            }
        }
    }

    private fun publish() {
        // These are copies, so a published State never changes when the worker mutates its own
        // collections.
        val next = State(board, read, LinkedHashMap(notices), acting.toSet(), passed, said)
        state = next
        onChange?.invoke(next)
    }

    /** Called on the serial worker with every new [State]. */
    @Volatile
    var onChange: ((State) -> Unit)? = null

    companion object {
        const val ACT_TIMEOUT_MS = 30_000L
        // The look's clock only clears its registry entry.
        const val LOOK_TIMEOUT_MS = 10_000L
        private const val SAY_HOLDS_MS = 6_000L
        const val REFUSED = "the box refused that frame"

        /** The outcome a journal entry records for an act, decided in one place. */
        fun outcome(result: WorkResult?, failure: WorkLinkFailure?): String = WorkJournal.outcome(result, failure != null)
    }
}
