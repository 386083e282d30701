package glass.relay.bridge.link

/**
 * Address of the box.
 *
 * @property direct a direct endpoint of the box.
 * @property relayUrl a relay URL; used with [boxId].
 * @property boxId the box id at the relay.
 */
data class BoxAddress(
    val direct: String? = null,
    val relayUrl: String? = null,
    val boxId: String? = null,
)
