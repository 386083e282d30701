package glass.relay.app.conversation

import glass.relay.bridge.attach.LinkRequests
import org.json.JSONObject

/**
 * Forwards a request, with its payload and stamp, to [LinkRequests.request].
 */
internal class RequestForwarder(private val requests: LinkRequests) {
    /**
     * Suspends until the link answers; the payload and stamp are passed as given.
     */
    suspend operator fun invoke(kind: String, payload: JSONObject, stamp: Long): JSONObject =
        requests.request(kind, payload, stamp)
}
