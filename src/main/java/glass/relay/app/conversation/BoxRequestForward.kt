package glass.relay.app.conversation

import glass.relay.bridge.attach.LinkRequests
import org.json.JSONObject

/**
 * Forwards a box request, with its payload and stamp, to [LinkRequests.request].
 */
internal suspend fun forwardBoxRequest(
    asked: LinkRequests,
    kind: String,
    payload: JSONObject,
    stamp: Long,
): JSONObject = asked.request(kind, payload, stamp)
