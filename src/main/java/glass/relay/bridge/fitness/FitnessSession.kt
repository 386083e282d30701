/*
 * Keeps one fitness view over a relay link: the link state, the latest decoded day and the day
 * last asked for, published through onChange as a fresh State copy. Work that touches waiters or
 * state runs inside blocks handed to post. ask sends a "fitness.request", and the request is sent
 * again whenever the link comes back Open. run sends a "fitness.command" and parks its callback
 * under the id returned by send. That callback is settled by a matching "fitness.result" frame, by
 * the patience timer, or by detach.
 */
package glass.relay.bridge.fitness

import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

class FitnessSession(
    private val link: RelaydLink,
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
    private val later: (Long, () -> Unit) -> Unit = { _, _ -> },
) : RelaydLink.Listener {
    data class State(
        val link: RelaydLink.State = RelaydLink.State.Idle,
        val day: FitnessState? = null,
        val asked: String = "",
    )

    // Each change swaps in a whole new copy, so a reader sees the previous snapshot or the next
    // one, never a mix.
    @Volatile var state: State = State()
        private set

    var onChange: ((State) -> Unit)? = null

    // Every path that settles an entry goes through remove or clear, so a callback fires at most
    // once.
    private val waiters = HashMap<String, Pair<FitnessVerb, (FitnessResult) -> Unit>>()
    // Becomes true on the first ask that builds a payload; after that, each reconnect re-sends the
    // request.
    private var opened = false
    private var listening = false

    fun attach() {
        // The flag stops a second attach from registering twice, but the current link state is
        // pushed either way.
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        onState(link.currentState)
    }

    fun detach() {
        link.removeListener(this)
        listening = false
        post {
            // The map is copied before clearing, so callbacks run over a snapshot.
            val answers = waiters.toList()
            waiters.clear()
            for ((id, pending) in answers) pending.second(
                FitnessResult.unanswered(id, pending.first, false),
            )
        }
    }

    fun ask(day: String? = null) = post {
        // When no payload can be built, nothing changes and nothing is sent.
        val payload = FitnessWire.request(day) ?: return@post
        opened = true
        // A null day is stored as an empty string, and both the re-request and accepts see that
        // value.
        state = state.copy(asked = day.orEmpty())
        publish()
        link.send("fitness.request", payload)
    }

    fun run(command: FitnessCommand, done: (FitnessResult) -> Unit) = post {
        val id = if (link.currentState == RelaydLink.State.Open) {
            link.send("fitness.command", command.payload)
        } else {
            null
        }
        // A command sent while the link is not Open, or one that send gives no id for, is answered
        // at once with an empty id.
        if (id == null) {
            done(FitnessResult.unanswered("", command.verb, false))
        } else {
            waiters[id] = command.verb to done
            // With patienceSeconds of 30 the timer waits 30000 ms; if the result came first,
            // remove returns null and nothing fires.
            later(command.verb.patienceSeconds * 1000L) {
                val pending = waiters.remove(id) ?: return@later
                pending.second(FitnessResult.unanswered(id, command.verb, state.link == RelaydLink.State.Open))
            }
        }
    }

    override fun onState(state: RelaydLink.State) = post {
        // Repeated notifications of the same state are dropped.
        if (state == this.state.link) return@post
        val reopened = state == RelaydLink.State.Open && this.state.link != RelaydLink.State.Open
        this.state = this.state.copy(link = state)
        publish()
        if (reopened && opened) {
            FitnessWire.request(this.state.asked)?.let { link.send("fitness.request", it) }
        }
    }

    // Frames of other types are filtered on the caller's thread and never posted.
    override fun onFrame(envelope: RelayEnvelope) {
        if (envelope.type != "fitness.state" && envelope.type != "fitness.result") {
            return
        }
        post { receive(envelope) }
    }

    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "fitness.state" -> {
                val day = FitnessState.decode(envelope.payload)
                if (day == null) {
                    log("Fitness: a fitness.state frame could not be read; keeping the last one")
                    return
                }
                // An available day is only taken when it matches the day that was asked for
                if (day.available && !FitnessState.accepts(day.day, state.asked)) return
                state = state.copy(day = day)
                publish()
            }
            "fitness.result" -> {
                val result = FitnessResult.decode(envelope.payload)
                if (result == null) {
                    log("Fitness: a fitness.result frame could not be read")
                    return
                }
                // A result whose re matches no waiter, for example after a timeout, is dropped.
                waiters.remove(result.re)?.second?.invoke(result)
            }
        }
    }

    private fun publish() {
        onChange?.invoke(state)
    }
}
