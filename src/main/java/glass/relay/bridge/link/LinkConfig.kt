package glass.relay.bridge.link

/**
 * What the bridge needs to reach the box.
 *
 * [addresses] lists the box's endpoints. [token] is the transport-auth bearer
 * that authenticates THIS device to the broker. [boxKey] is the box's key.
 */
data class LinkConfig(
    val addresses: List<BoxEndpoint>,
    val token: String,
    val boxKey: String,
)
