package glass.relay.bridge.link

import java.net.URLEncoder

/** The phone's subprotocol marker on a relay address; the door swaps it for the console's. */
internal const val PHONE_PROTOCOL = "p=phone.v1"

/**
 * The endpoints [address] can be dialled at, nearest first: the box's direct address, then the
 * relay, which finds the box by its id. An address missing its parts gives no endpoint for them.
 */
fun endpoints(address: BoxAddress): List<BoxEndpoint> {
    val out = ArrayList<BoxEndpoint>(2)
    address.direct?.trim()?.takeIf { it.isNotEmpty() }?.let { direct ->
        out.add(BoxEndpoint(if (direct.contains("://")) direct else "ws://$direct", BoxRoute.Direct))
    }
    val relay = address.relayUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
    val box = address.boxId?.trim()?.takeIf { it.isNotEmpty() }
    if (relay != null && box != null) {
        val base = if (relay.contains("://")) relay else "wss://$relay"
        out.add(BoxEndpoint("$base/?id=${URLEncoder.encode(box, "UTF-8")}&$PHONE_PROTOCOL", BoxRoute.Relay))
    }
    return out
}
