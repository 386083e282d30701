package glass.relay.bridge.finance

import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

/**
 * Finance over the link that is already open: a `finance.request` out, a `finance.state` back, and a
 * `finance.result` for every command asked. It never opens a connection of its own.
 */
class FinanceSession(
    private val link: RelaydLink,
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    private val later: (delayMs: Long, task: () -> Unit) -> Unit = { _, _ -> },
    /**
     * Whether this device may use the trading corner at all. When off, trading commands are refused
     * before they leave the device and trading is stripped from every state that arrives.
     */
    private val trading: Boolean = true,
) : RelaydLink.Listener {

    /** Everything the glasses need to draw the finance screen this instant. */
    data class State(
        val link: RelaydLink.State = RelaydLink.State.Idle,
        val finance: FinanceState? = null,
    ) {
        val phase: FinancePhase get() = FinancePhase.of(finance, link)
    }

    @Volatile var state: State = State()
        private set

    // Keyed by the id the link's send returned. Only read or changed inside `post` blocks.
    private val waiters = HashMap<String, Pair<FinanceVerb, (FinanceResult) -> Unit>>()

    private var opened = false
    private var listening = false

    /** Fired, through [post], whenever the state changes. */
    var onChange: ((State) -> Unit)? = null

    /** Starts listening to the link and picks up its current state. */
    fun attach() {
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // Runs even when already listening, so a repeat attach picks up the link's state.
        // Unchanged states are ignored in onState.
        onState(link.currentState)
    }

    fun detach() {
        link.removeListener(this)
        listening = false
        // Whoever was waiting will never be answered now; answer them, so nothing hangs forever.
        post {
            // Copied before clearing, so a waiter that calls run from its callback cannot change
            // the map mid-loop.
            val waiting = waiters.toList()
            waiters.clear()
            for ((id, waiter) in waiting) waiter.second(FinanceResult.unanswered(id, waiter.first, connected = false))
        }
    }

    /** Asks for the finance state, and marks the view open so it is asked again when the link returns. */
    fun ask() {
        post {
            opened = true
            link.send("finance.request", FinanceState.request())
        }
    }

    /**
     * Sends one command and answers once, through whichever comes first of a result that carries its
     * id, the session being detached, or the clock giving up.
     */
    fun run(command: FinanceCommand, done: (FinanceResult) -> Unit) {
        post {
            // Trading commands never leave the device when trading is off.
            if (!trading && command.verb.isTrading) {
                // Refused here with an empty `re`, because no id was ever assigned.
                done(FinanceResult(re = "", verb = command.verb.wire, ok = false, error = FinanceResult.FAILED))
                return@post
            }
            // Sent only while the link is open. A null id from send is treated the same as not
            // sending.
            val id = if (link.currentState == RelaydLink.State.Open) link.send("finance.command", command.payload) else null
            if (id == null) {
                done(FinanceResult.unanswered("", command.verb, connected = false))
                return@post
            }
            waiters[id] = command.verb to done
            later(command.verb.patienceSeconds * 1000L) {
                // Removing before answering makes every command answered once: whichever of
                // result, detach or timeout removes it first. A patience of 30 seconds waits 30000
                // ms.
                val waiter = waiters.remove(id) ?: return@later
                waiter.second(FinanceResult.unanswered(id, command.verb, connected = state.link == RelaydLink.State.Open))
            }
        }
    }

    override fun onState(state: RelaydLink.State) {
        post {
            // Repeats of the same link state are dropped, so publishing and re-asking happen only
            // on a change.
            if (state == this.state.link) return@post
            // Worked out before the state is overwritten, since it compares against the previous
            // link state.
            val opening = state == RelaydLink.State.Open && this.state.link != RelaydLink.State.Open
            this.state = this.state.copy(link = state)
            publish()
            // A finance view that was open when the link dropped is asked again the instant it is back.
            if (opening && opened) link.send("finance.request", FinanceState.request())
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        when (envelope.type) {
            "finance.state" -> post {
                val decoded = FinanceState.decode(envelope.payload)
                // An unreadable frame leaves the previous finance state shown.
                if (decoded == null) {
                    log("Finance: a finance.state frame could not be read; keeping the last one")
                    return@post
                }
                // The corner stays closed whatever it was sent.
                val kept = if (trading) decoded else decoded.withoutTrading()
                state = state.copy(finance = kept)
                publish()
            }
            "finance.result" -> post {
                val result = FinanceResult.decode(envelope.payload)
                if (result == null) {
                    log("Finance: a finance.result frame could not be read")
                    return@post
                }
                // A result whose id is no longer waiting, because it timed out or was detached, is
                // dropped.
                waiters.remove(result.re)?.second?.invoke(result)
            }
        }
    }

    private fun publish() {
        onChange?.invoke(state)
    }
}
