package glass.relay.bridge.link

import org.json.JSONException
import org.json.JSONObject

/**
 * How THIS adapter speaks to the broker.
 *
 * Transport auth is the paired-device bearer token ([token]). The token goes
 * out one way, chosen per route by [forRoute]:
 *  - in-band `auth` frame ([authFrame]) on the relay route;
 *  - `Authorization: Bearer` ([authorizationHeader]) otherwise.
 */
data class LinkAuth(
    /** Bearer token for the broker. */
    val token: String,
    /** Stable id of THIS device. */
    val deviceId: String = "",
    /** Send the token as an in-band `auth` frame instead of the handshake. */
    val inBand: Boolean = false,
    /** The connection carries no credential of its own: what rides it signs each request itself. */
    val selfSigned: Boolean = false,
) {
    /**
     * This is the handshake form of the token. On the relay route, forRoute sets inBand, and the
     * token travels in authFrame instead.
     */
    fun authorizationHeader(): String = "Bearer $token"

    /** The same credentials with the delivery mode the route demands. */
    fun forRoute(route: BoxRoute): LinkAuth =
        copy(inBand = route == BoxRoute.Relay)

    /** The first in-band frame, when [inBand]. */
    @Throws(JSONException::class)
    fun authFrame(id: String, atMs: Long): String = RelayEnvelope(
        id = id,
        type = "auth",
        atMs = atMs,
        payload = JSONObject().put("token", token),
    ).serialise()
}
