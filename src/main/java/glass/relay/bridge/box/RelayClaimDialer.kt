/*
 * Dials one relay socket for a single pairing question and turns whatever comes back into one
 * BoxClaimOutcome. The socket callbacks all feed one CompletableDeferred, and ask waits on it
 * under the timeout, so the first result to arrive is the one returned. The request goes out only
 * from onOpen, after any in-band auth frame.
 */
package glass.relay.bridge.box

import glass.relay.bridge.link.LinkAuth
import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaySocket
import glass.relay.bridge.link.RelaySocketFactory
import glass.relay.bridge.link.endpoints
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.UUID

/**
 * The [ClaimDialer] over the relay: dials the box in the record with the account's token, asks
 * `pairing.request`, and reads the box's answer with [BoxClaim.of]. A socket that cannot be
 * opened or ends before the answer is [BoxClaimFault.Unreachable]; no answer in [timeoutMs] is
 * [BoxClaimFault.TimedOut].
 */
internal class RelayClaimDialer(
    private val sockets: RelaySocketFactory,
    private val timeoutMs: Long = 15_000,
    private val now: () -> Long = System::currentTimeMillis,
) : ClaimDialer {

    override suspend fun ask(record: BoxRecord, accessToken: String): BoxClaimOutcome {
        val unreachable = BoxClaimOutcome.Refused(BoxClaimFault.Unreachable)
        // Only the first endpoint the address yields is dialed; an address with none is
        // unreachable at once.
        val endpoint = endpoints(record.address).firstOrNull() ?: return unreachable
        val auth = LinkAuth(accessToken).forRoute(endpoint.route)
        // The request's envelope id, which BoxClaim.of gets alongside each incoming frame.
        val asked = UUID.randomUUID().toString()
        val answer = CompletableDeferred<BoxClaimOutcome>()
        val socket = try {
            sockets.open(endpoint.url, auth)
        } catch (e: Exception) {
            return unreachable
        }
        socket.listen(object : RelaySocket.Events {
            override fun onOpen() {
                try {
                    // On a route that authenticates in band, the auth frame must go ahead of
                    // pairing.request.
                    if (auth.inBand) socket.send(auth.authFrame(UUID.randomUUID().toString(), now()))
                    val payload = JSONObject().put("box_id", record.boxId)
                    socket.send(RelayEnvelope(asked, BoxClaim.REQUEST, now(), payload).serialise())
                } catch (e: Exception) {
                    // complete keeps only the first value, so a later close or error cannot
                    // replace an answer already taken.
                    answer.complete(unreachable)
                }
            }

            override fun onMessage(text: String) {
                val o = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    // Text that is not JSON, or has no type, is skipped and the wait goes on.
                    return
                }
                val type = o.opt("type") as? String ?: return
                val envelope = RelayEnvelope(o.optString("id"), type, o.optLong("at"), o.opt("payload"))
                // Frames for which BoxClaim.of gives null leave the answer open.
                BoxClaim.of(record, asked, envelope)?.let { answer.complete(it) }
            }

            override fun onClose(code: Int, reason: String) {
                answer.complete(unreachable)
            }

            override fun onError(error: Throwable) {
                answer.complete(unreachable)
            }
        })
        return try {
            withTimeoutOrNull(timeoutMs) { answer.await() } ?: BoxClaimOutcome.Refused(BoxClaimFault.TimedOut)
        } finally {
            // Runs on every path, including timeout and cancellation, closing with the
            // normal-closure code 1000.
            socket.close(1000, "done")
        }
    }
}
