package glass.relay.bridge.feed

import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

/// The mobile half of the cross-computer feed: listens on the shared
/// [RelaydLink], keeps the last board the box sent, and sends a `feed.act`
/// back in the wire shape the box decodes.
///
/// The session publishes a [State] and does all its board edits on the phone
/// thread, through [post].
class FeedSession(
    private val link: RelaydLink,
    /// Run `block` on the phone thread, after anything already queued.
    private val post: (() -> Unit) -> Unit,
    private val log: (String) -> Unit = {},
) : RelaydLink.Listener {

    @Volatile
    var state: State = State()
        private set
    /// Tells the panel the board moved. Called on the phone thread, after the
    /// new state has been filed.
    @Volatile
    var onChange: ((State) -> Unit)? = null
    /// Called on the phone thread when the link opens.
    @Volatile
    var onOpened: (() -> Unit)? = null

    private var board = FeedBoard()
    /// The ids of tiles whose action the phone has sent and not heard answered.
    /// While one is out, its own tile cannot be tapped again. A send that came
    /// to nothing adds nothing here — there was never an answer coming.
    private val acting = LinkedHashSet<String>()
    /// envelope id -> tile id, so a `feed.result` can say which tile it settles
    /// and an `error` can unwedge the one its `re` names.
    private val envelopes = LinkedHashMap<String, String>()
    private var listening = false
    private var reread = 0
    /// Whether the link is open.
    private var open = false

    data class State(
        val board: FeedBoard = FeedBoard(),
        val acting: Set<String> = emptySet(),
        /// Bumped when the box should be re-read.
        val reread: Int = 0,
    )

    fun attach() {
        /**
         * Calling attach twice registers the listener once, but the link state is read every time.
         */
        if (!listening) {
            link.addListener(this)
            listening = true
        }
        // The link may already be open.
        onState(link.currentState)
    }

    fun detach() {
        link.removeListener(this)
        listening = false
    }

    /// Edit the board from the phone side, on the phone thread.
    fun update(change: (FeedBoard) -> FeedBoard) {
        post {
            board = change(board)
            publish()
        }
    }

    /// Tell the box about a row's primary action. No-op while the same
    /// row already has an action in flight.
    fun act(id: String, start: Boolean, reason: String? = null) {
        post {
            // A second tap on the same tile while its first is unanswered sends nothing.
            if (id in acting) return@post
            val envelope = link.send("feed.act", FeedWire.act(id, start, reason))
                ?: return@post // no recipient — nothing will answer, so nothing locks
            // Past 16 unanswered sends the map is emptied. A later answer to a dropped envelope
            // then frees its tile only through the item it carries, and a later error frees
            // nothing.
            if (envelopes.size > 16) envelopes.clear()
            envelopes[envelope] = id
            acting += id
            publish()
        }
    }

    // RelaydLink.Listener

    override fun onState(state: RelaydLink.State) {
        post {
            val isOpen = state == RelaydLink.State.Open
            // Fires only on a closed-to-open change, so repeated Open states call it once.
            if (isOpen && !open) onOpened?.invoke()
            open = isOpen
        }
    }

    override fun onFrame(envelope: RelayEnvelope) {
        post { receive(envelope) }
    }

    /// On the phone thread, via [post].
    private fun receive(envelope: RelayEnvelope) {
        when (envelope.type) {
            "feed.item" -> board = board.apply(envelope.payloadObject())
            "card" -> {
                // A card payload that makes no CardLine changes nothing and wakes no listener.
                val line = envelope.payloadObject()?.let { CardLine.of(it) } ?: return
                board = board.apply(line)
            }
            "feed.result" -> {
                val result = FeedResult.decode(envelope.payloadObject()) ?: return
                val id = result.re?.let { envelopes.remove(it) }
                if (id != null) acting -= id
                // The returned item's own id is freed too, even when `re` names no known envelope.
                result.item?.let { acting -= it.id }
                val (b, touched) = board.acted(result, id)
                board = b
                // A touched board asks the panel to re-read the box.
                if (touched) reread++
            }
            "error" -> {
                // Unwedge the tile the failed act names.
                val re = envelope.payloadObject()?.opt("re") as? String ?: return
                val id = envelopes.remove(re) ?: return
                acting -= id
                // Say why, so the tile does not only stop being disabled. The
                // box gave no code, so it is the generic refusal.
                board = board.copy(notices = board.notices + (id to FeedRefusal.Other))
                reread++
                log("feed: the box refused a feed.act")
            }
            else -> return
        }
        // Only reached for handled types. Unknown types and undecodable payloads return early and
        // publish nothing.
        publish()
    }

    private fun publish() {
        // `acting` is copied, so a published State does not follow later changes to the set.
        val s = State(board, acting.toSet(), reread)
        state = s
        onChange?.invoke(s)
    }
}
