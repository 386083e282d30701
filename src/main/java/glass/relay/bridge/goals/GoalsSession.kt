package glass.relay.bridge.goals

import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

/**
 * Goal Map's connection to the relay's Loop and Growth panels.
 *
 * It never decides, it carries: it relays the user's intent to the relay and
 * puts back the relay's answer, as the Loop panel model and the Growth Map
 * model.
 *
 * What it carries:
 *  - Loop: the asks `loop.request` and `loop.command`, and the answers
 *    `loop.state` (the panel), `loop.result` (one command's outcome) and
 *    `error` (a command the relay refused);
 *  - Growth Map: the asks `growth.request` and `growth.command`, and the
 *    answers `growth.state` (the map) and `growth.result` (one command's
 *    outcome).
 *
 * Replies are told apart by the id each ask carried (the protocol's `re`).
 * Any other frame type is not this session's business.
 */
class GoalsSession(
    private val link: RelaydLink,
    /**
     * Run a block on the session's thread, so it is ordered against the
     * listener callbacks.
     */
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    /** The raw payload of each `loop.state` frame, handed on before it is decoded. */
    private val onLoopFrame: (Any?) -> Unit = {},
    /**
     * Run an action after a delay. A one-shot that gets no answer in time
     * still calls back (a patience timeout) instead of waiting forever.
     */
    private val later: (delayMillis: Long, action: () -> Unit) -> Unit = { _, _ -> },
) : RelaydLink.Listener {

    /** Everything the Goal Map draws. */
    data class State(
        val loop: LoopState? = null,
        /** The Growth Map. Null until the first `growth.state` arrives. */
        val growth: GrowthState? = null,
        val link: RelaydLink.State = RelaydLink.State.Idle,
        /** "Loop is on" flipped, settling against the relay's next `loop.state`. */
        val turningOn: Boolean = false,
        /** A panel retry was tapped and is waiting on the relay. */
        val retrying: Boolean = false,
        /** The last failure of a Loop ask. */
        val fault: LoopResult.Failure? = null,
        /**
         * Move keys ("date|id") already sent as marks, so a marked move
         * stays marked and cannot be sent twice.
         */
        val marked: Set<String> = emptySet(),
        /** The newest mark was refused or could not be sent. Cleared by the next mark that is sent. */
        val markFailed: Boolean = false,
        /** The wait started by the newest mark. */
        val liveWait: LoopLiveWait? = null,
    ) {
        /** The mode the Goal Map is in, computed, never stored. */
        val board: GoalsBoard get() = GoalsBoard.of(loop, growth, link)
    }

    // Written only inside posted blocks, but read from other threads, so every reader sees the
    // newest copy.
    @Volatile
    var state: State = State()
        private set

    @Volatile
    var onChange: ((State) -> Unit)? = null

    // Ids of panel and map asks still unanswered. Touched only inside posted blocks, like the
    // other maps below.
    private val loopAsks = HashSet<String>()
    private val growthAsks = HashSet<String>()
    /** Mark asks by id, to the marked move's key ("date|id"), so its refusal lands back here. */
    private val markAsks = HashMap<String, String>()
    // Id of the "Loop is on" ask in flight; a result or error with this id settles the toggle.
    private var enableAsk: String? = null
    // The flag the last turn asked for. A `loop.result` ok compares it against the shown panel.
    private var enableTarget = true

    // Loop commands waiting on an answer, by ask id. Removing the entry is what makes [done] fire
    // only once.
    private val runs = HashMap<String, (LoopResult.Failure?) -> Unit>()

    /** Growth Map commands waiting on a `growth.result`. The verb travels with
     *  the callback so an unanswered result can be made for it. */
    private val growthRuns = HashMap<String, Pair<GrowthVerb, (GrowthResult) -> Unit>>()

    private var listening = false

    fun attach() {
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // Fold in the link's current state, which may have changed before
        // this session listened.
        onState(link.currentState)
    }

    /**
     * Stop listening. Growth Map commands still waiting are answered as
     * unanswered.
     */
    fun detach() {
        link.removeListener(this)
        listening = false
        post {
            // Copied and cleared before any callback runs, so each waiting command is answered
            // once, and a command a callback starts is not wiped.
            val pendingMaps = growthRuns.toList().also { growthRuns.clear() }
            for ((re, ask) in pendingMaps) {
                ask.second(GrowthResult.unanswered(re, ask.first, false))
            }
        }
    }

    /**
     * Fetch the Loop panel and the Growth Map.
     *
     * Posted because it writes [loopAsks] and [growthAsks], which the listener
     * callbacks use too. A `send` that is not made returns no id and is
     * simply not tracked.
     */
    fun ask() {
        post {
            link.send("loop.request", LoopState.request())?.let { loopAsks.add(it) }
            link.send("growth.request", GrowthState.request())?.let { growthAsks.add(it) }
        }
    }

    /**
     * The panel's retry: the panel is asked for again, and while it is asked
     * the state carries `retrying`. No-op without an open link.
     */
    fun retry() {
        post {
            if (link.currentState != RelaydLink.State.Open) return@post
            val sent = link.send("loop.request", LoopState.request()) ?: return@post
            loopAsks.add(sent)
            state = state.copy(retrying = true)
            publish()
        }
    }

    /** The banner's "Turn Loop on". Rides until the relay says it is so. */
    fun turnOn() = turn(true)

    /**
     * Set Loop's enabled flag; [on] rides the wire.
     *
     * Ignored while a turn is in flight.
     */
    fun turn(on: Boolean) {
        post {
            // turn(false) also sets turningOn, so any second flip waits until the first settles.
            if (state.turningOn) return@post
            enableTarget = on
            // A turn cannot be sent with no open link: say so now instead of
            // leaving the card waiting.
            if (link.currentState != RelaydLink.State.Open) {
                state = state.copy(fault = LoopResult.Failure.NotConnected)
                publish()
                return@post
            }
            enableAsk = link.send("loop.command", LoopState.enable(on))
            // turningOn is set only when the ask was actually sent. A null id leaves the card idle
            // with no fault.
            state = state.copy(turningOn = enableAsk != null, fault = null)
            publish()
        }
    }

    /**
     * Send the mark for a move of today's pulse. The move's key ("date|id")
     * goes into [State.marked] at once, which guards a second tap; a refusal
     * takes it out again and sets [State.markFailed].
     */
    fun mark(move: LoopTodayMove, now: Long = System.currentTimeMillis()) {
        post {
            // A tap before the panel has today's scores, or one markCommand turns down, is dropped
            // without any state change.
            val scores = state.loop?.scores ?: return@post
            val today = scores.today ?: return@post
            val command = today.markCommand(move, scores.date) ?: return@post
            // The command's date rides with the move so a marked move can
            // never be mistaken for another day's by id alone.
            val key = "${command.getJSONObject("args").getString("date")}|${move.id}"
            // A second tap on the same move, or a move already marked, sends nothing.
            if (key in state.marked) return@post
            if (link.currentState != RelaydLink.State.Open) {
                // No open link, nothing sent: fail now.
                state = state.copy(markFailed = true)
                publish()
                return@post
            }
            val ask = link.send("loop.command", command)
            state = if (ask == null) {
                state.copy(markFailed = true)
            } else {
                // Only a sent mark is tracked, so only a sent mark can be refused back.
                markAsks[ask] = key
                state.copy(
                    marked = state.marked + key,
                    markFailed = false,
                    liveWait = LoopLiveWait(now, scores.soFar),
                )
            }
            publish()
        }
    }

    /**
     * Run one Loop command. [done] gets null when it worked, or the failure:
     * no open link, no answer within the command's patience, or refused by
     * the relay.
     */
    fun run(command: LoopCommand, done: (LoopResult.Failure?) -> Unit) {
        post {
            if (link.currentState != RelaydLink.State.Open) {
                done(LoopResult.Failure.NotConnected)
                return@post
            }
            val ask = link.send("loop.command", command.payload())
            if (ask == null) {
                done(LoopResult.Failure.NotConnected)
                return@post
            }
            runs[ask] = done
            // Example: patienceSeconds = 30 waits 30000 ms before NoAnswer.
            later(command.patienceSeconds * 1000L) {
                // Null when a result or error already took the entry, so a late timer does
                // nothing. Re-posted so runs stays on the session's thread.
                post {
                    runs.remove(ask)?.invoke(LoopResult.Failure.NoAnswer)
                }
            }
        }
    }

    /**
     * Send one Growth Map command; [done] gets the relay's result, or an
     * unanswered result when it could not be sent or got no answer in time.
     */
    fun runGrowth(command: GrowthCommand, done: (GrowthResult) -> Unit) {
        post {
            val ask = if (link.currentState == RelaydLink.State.Open) {
                link.send("growth.command", command.payload)
            } else null
            if (ask == null) {
                // Nothing was sent, so there is no ask id to carry.
                done(GrowthResult.unanswered("", command.verb, false))
                return@post
            }
            growthRuns[ask] = command.verb to done
            // A one-shot must not live forever: after its patience window an
            // unanswered command is answered here. A command already answered
            // (or cleared by detach) is gone and is skipped.
            later(command.patienceSeconds * 1000L) {
                // The timer may fire on another thread. Re-posting keeps growthRuns on the
                // session's thread.
                post {
                    growthRuns.remove(ask)?.let { (verb, cb) ->
                        cb(GrowthResult.unanswered(ask, verb, state.link == RelaydLink.State.Open))
                    }
                }
            }
        }
    }

    /** Send a Growth Map command without waiting for an answer. */
    fun tellGrowth(command: GrowthCommand) {
        post {
            if (link.currentState == RelaydLink.State.Open) {
                // Not tracked. A `growth.result` for it finds no entry in growthRuns and is
                // dropped.
                link.send("growth.command", command.payload)
            }
        }
    }

    /** Ask the relay for its `growth.state`. */
    fun askForGrowth() {
        post {
            link.send("growth.request", GrowthState.request())
                ?.let { growthAsks.add(it) }
        }
    }

    /**
     * A mark's refusal: if [re] is a mark ask, un-mark the move and flag the
     * mark as failed. Returns false for any other id.
     */
    private fun markRefused(re: String): Boolean {
        // Removed, so a second refusal for the same id is not applied again.
        val key = markAsks.remove(re) ?: return false
        // The wait the mark started is dropped along with its mark.
        state = state.copy(marked = state.marked - key, markFailed = true, liveWait = null)
        return true
    }

    // -- RelaydLink.Listener ------------------------------------------------

    override fun onState(state: RelaydLink.State) {
        post {
            // A repeated state neither publishes nor asks again.
            if (state == this.state.link) return@post
            // Worked out before the copy, while this.state still holds the old link state.
            val opened = state == RelaydLink.State.Open && this.state.link != RelaydLink.State.Open
            this.state = this.state.copy(link = state)
            publish()
            // Entering Open is the cue to ask again, if the panel is already
            // on screen or was asked for.
            if (opened && (this.state.loop != null || loopAsks.isNotEmpty())) {
                link.send("loop.request", LoopState.request())?.let { loopAsks.add(it) }
                link.send("growth.request", GrowthState.request())?.let { growthAsks.add(it) }
            }
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        // Other frame types return here without posting any work.
        when (envelope.type) {
            "loop.result",
            "loop.state",
            "error",
            "growth.state",
            "growth.result",
            -> Unit
            else -> return // not for this session
        }
        // Handled on the posting thread, like every other change to this
        // session's state.
        post { receive(envelope) }
    }

    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "loop.result" -> {
                // An unreadable result is dropped and nothing is published.
                val result = LoopResult.decode(envelope.payload) ?: return
                runs.remove(result.re)?.let { done ->
                    done(if (result.ok) null else LoopResult.Failure.DidNotWork)
                    // Only a command that worked changes anything, so only
                    // then is the panel stale.
                    if (result.ok) {
                        // The panel is re-asked, so loopAsks stays non-empty until the new
                        // `loop.state` arrives.
                        link.send("loop.request", LoopState.request())
                            ?.let { loopAsks.add(it) }
                    }
                    return
                }
                if (result.re in markAsks) {
                    // This answers a mark. ok = true is only the ack.
                    if (result.ok) markAsks.remove(result.re) else markRefused(result.re)
                    publish()
                    return
                }
                // Anything else that is not the "Loop is on" ask is ignored.
                if (result.re != enableAsk) return
                enableAsk = null
                state = if (result.ok) {
                    link.send("loop.request", LoopState.request())
                        ?.let { loopAsks.add(it) }
                    // The toggle keeps waiting while the shown panel is not yet at the target.
                    // Example: target true and panel enabled false keeps turningOn true.
                    state.copy(turningOn = state.loop?.enabled != enableTarget)
                } else {
                    state.copy(
                        turningOn = false,
                        fault = LoopResult.Failure.DidNotWork,
                    )
                }
            }

            "loop.state" -> {
                // The raw frame goes out before it is decoded.
                onLoopFrame(envelope.payload)
                val settled = LoopState.decode(envelope.payload)
                if (settled == null) {
                    // Keep the last panel rather than replace it with nothing.
                    log("Goals: a loop.state frame could not be read; keeping the last one")
                    return
                }
                // Any readable `loop.state` answers every pending panel ask, whoever sent it.
                loopAsks.clear()
                // The toggle keeps waiting while the frame still shows the
                // old enabled flag.
                val tally = state.loop?.enabled
                state = state.copy(
                    loop = settled,
                    turningOn = state.turningOn && settled.enabled == tally,
                    retrying = false,
                )
            }

            "error" -> {
                // A refused command answers here, keyed by its id.
                val error = envelope.payloadObject() ?: return
                // A missing re becomes "", which matches no id the link returned.
                val re = error.optString("re", "")
                val code = error.optString("code", "")
                // Ids are checked in a fixed order: growth commands, Loop runs, marks, panel asks,
                // map asks, then the turn.
                growthRuns.remove(re)?.let { (verb, cb) ->
                    cb(GrowthResult(re, verb.wire, false, "\u0000failed"))
                    // Returns before publish: a growth refusal only reaches its callback, not
                    // State.
                    return
                }
                runs.remove(re)?.let { done ->
                    done(
                        if (code == "unknown_type") LoopResult.Failure.NotAvailable
                        else LoopResult.Failure.DidNotWork
                    )
                    return
                }
                // A refused mark un-marks its move.
                if (!markRefused(re)) {
                    // Each refused panel ask is removed from loopAsks before the panel is
                    // replaced.
                    if (loopAsks.remove(re)) {
                        // The relay refused the panel ask: the panel shows
                        // the refusal.
                        loopAsks.clear()
                        // When refused gives no panel, the last one stays and nothing is
                        // published.
                        val disabled = LoopState.refused(code, state.loop) ?: return
                        state = state.copy(loop = disabled, retrying = false)
                    } else if (growthAsks.remove(re)) {
                        // A relay that does not know the Growth Map gets an
                        // empty one.
                        if (code == "unknown_type") {
                            // Any other refusal leaves the map as it was, though the state is
                            // still published.
                            state = state.copy(growth = GrowthState(false, emptyList()))
                        }
                    } else if (re.isNotEmpty() && re == enableAsk) {
                        enableAsk = null
                        val failure = if (code == "unknown_type") LoopResult.Failure.NotAvailable
                        else LoopResult.Failure.DidNotWork
                        state = state.copy(turningOn = false, fault = failure)
                    } else {
                        // An error for an untracked id changes nothing and publishes nothing.
                        return
                    }
                }
            }

            "growth.state" -> {
                val growth = GrowthState.decode(envelope.payload)
                if (growth == null) {
                    log("Goals: a growth.state frame could not be read; keeping the last one")
                    return
                }
                // A readable map answers every pending map ask.
                growthAsks.clear()
                state = state.copy(growth = growth)
            }

            "growth.result" -> {
                val result = GrowthResult.decode(envelope.payload) ?: run {
                    log("Goals: a growth.result frame could not be read")
                    return
                }
                // A result with no waiting command is dropped. The map itself only changes through
                // `growth.state`.
                growthRuns.remove(result.re)?.second?.invoke(result)
                return
            }

            else -> return
        }
        // Only the branches that fall through reach here; those that return early publish nothing.
        publish()
    }

    private fun publish() {
        // Runs on the session's thread, with the state just written.
        onChange?.invoke(state)
    }
}
