package glass.relay.app.meet

import glass.relay.bridge.link.AppLink
import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.LinkScheduler
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import glass.relay.bridge.meet.MeetBoard
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The Meet side's user of the link. Arriving frames are handed to [MeetBoard], `talk.state`
 * payloads go to [onTalk], and frames sent through [ask] are tracked by id until an `ack` or
 * `error` quoting that id arrives, which is reported through [onAnswer].
 *
 * `onAttached` runs each time a link is attached.
 */
class MeetLink(
    private val onInbound: (MeetBoard.Inbound, id: String) -> Unit,
    private val onTalk: (JSONObject) -> Unit,
    private val onAttached: () -> Unit = {},
    private val onAnswer: (id: String, error: String?) -> Unit = { _, _ -> },
) : AppLink.User {

    // Read by send, sent and ask from any thread while attached and detached replace it, so every
    // call sees the current link.
    @Volatile private var held: RelaydLink? = null
    // ask adds ids and the listener removes them on the frame thread, so the set is concurrent.
    private val asked = ConcurrentHashMap.newKeySet<String>()

    // An answer can come in before ask has kept its id (a quick box, or a send that delivers what
    // is waiting on its own thread): the last answers to ids not kept are held here for ask to find.
    private val early = object : LinkedHashMap<String, String?>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String?>) = size > EARLY_KEPT
    }

    private val listener = object : RelaydLink.Listener {
        override fun onFrame(envelope: RelayEnvelope) {
            val payload = envelope.payloadObject()

            if (envelope.type == "talk.state" && payload != null) onTalk(payload)

            // Only ack/error clear a pending ask, and only when they quote its id. Anything
            // else is chatter, not a reply.
            if (envelope.type == "ack" || envelope.type == "error") {
                val quoted = payload?.optString("re", "").orEmpty()
                // An error without a message reports an empty string, never null, so a null
                // reason always means ack.
                val reason = if (envelope.type == "error") payload?.optString("message", "").orEmpty() else null
                // remove succeeds only once per id, so a repeated ack or error for the same id is
                // reported once; a reply quoting an id not asked is held a while for ask.
                val pending = quoted.isNotEmpty() && synchronized(early) {
                    asked.remove(quoted).also { if (!it) early[quoted] = reason }
                }
                if (pending) onAnswer(quoted, reason)
            }

            // ack and error frames still reach MeetBoard, keyed by their own envelope id rather
            // than the quoted one.
            MeetBoard.read(envelope.type, payload)?.let { onInbound(it, envelope.id) }
        }
    }

    override fun attached(link: RelaydLink, scheduler: LinkScheduler, config: LinkConfig) {
        held = link
        link.addListener(listener)
        onAttached()
    }

    override fun detached() {
        held?.removeListener(listener)
        held = null
    }

    /** Fire and forget; false when there is no link or the send produced no id. */
    fun send(type: String, payload: JSONObject): Boolean = held?.send(type, payload) != null

    /** Like [send], but hands back the envelope's id, or null when nothing was sent. */
    fun sent(type: String, payload: JSONObject): String? = held?.send(type, payload)

    /**
     * Send and mark the frame as expecting an answer. Null leaves nothing pending: a frame that
     * never left cannot be answered.
     */
    fun ask(type: String, payload: JSONObject): String? {
        val link = held ?: return null
        val id = link.send(type, payload) ?: return null
        val answered: Boolean
        val reason: String?
        synchronized(early) {
            answered = early.containsKey(id)
            reason = early.remove(id)
            if (!answered) asked.add(id)
        }
        if (answered) onAnswer(id, reason)
        return id
    }

    private companion object {
        /** How many answers to ids not asked are held. */
        const val EARLY_KEPT = 64
    }
}
