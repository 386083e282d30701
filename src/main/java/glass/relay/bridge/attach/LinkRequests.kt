/*
 * Turns fire-and-forget link frames into suspending request/reply calls. send returns the outgoing
 * frame id, and onFrame pairs each ack or error with the waiter whose id equals the reply's "re"
 * field. Shared maps are guarded by one lock.
 */
package glass.relay.bridge.attach

import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class LinkRequests(private val send: (String, JSONObject) -> String?) : RelaydLink.Listener {
    private val lock = Any()
    private val waiting = HashMap<String, CompletableDeferred<RelayEnvelope>>()
    // Replies that arrived before their request was registered, oldest first.
    private val early = LinkedHashMap<String, RelayEnvelope>()

    override fun onFrame(envelope: RelayEnvelope) {
        // Only ack and error frames carrying a non-empty "re" are matched; all other frames are
        // ignored.
        if (envelope.type != "ack" && envelope.type != "error") return
        val ref = envelope.payloadObject()?.optString("re", "").orEmpty()
        if (ref.isEmpty()) return
        val parked = synchronized(lock) {
            waiting.remove(ref) ?: run {
                early[ref] = envelope
                // Caps parked replies at EARLY_KEPT by evicting the oldest, so the 65th unmatched
                // reply pushes out the first.
                while (early.size > EARLY_KEPT) early.remove(early.keys.first())
                null
            }
        }
        // Completed outside the lock so the resumed caller never runs while the lock is held.
        parked?.complete(envelope)
    }

    suspend fun request(type: String, payload: JSONObject, timeoutMs: Long): JSONObject {
        val id = send(type, payload) ?: throw UploadException("not_sent", "could not send a $type frame")
        val slot = CompletableDeferred<RelayEnvelope>()
        synchronized(lock) {
            val caught = early.remove(id)
            // Checks early replies first, because the answer can arrive between send returning and
            // this registration.
            if (caught != null) slot.complete(caught) else waiting[id] = slot
        }
        val reply = try {
            withTimeout(timeoutMs) { slot.await() }
        } catch (e: TimeoutCancellationException) {
            throw UploadException("timeout", "no answer to $type in ${timeoutMs}ms")
        } finally {
            // Runs on success, timeout or cancellation, so a late reply for this id is parked in
            // early instead of completing a dead slot.
            synchronized(lock) { waiting.remove(id) }
        }
        val body = reply.payloadObject() ?: JSONObject()
        // An error reply becomes an UploadException using its code, defaulting to "error", and its
        // message.
        if (reply.type == "error") {
            throw UploadException(body.optString("code", "error"), body.optString("message", ""))
        }
        return body
    }

    companion object {
        const val EARLY_KEPT = 64
    }
}
