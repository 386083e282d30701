package glass.relay.bridge.link

import org.json.JSONObject

/**
 * A frame on the wire: `v`, `id`, `type`, `at` and an optional `payload`.
 *
 * `payload` stays a raw value rather than a typed model.
 */
data class RelayEnvelope(
    val id: String,
    val type: String,
    val atMs: Long,
    val payload: Any? = null,
    val v: Int = 1,
) {
    /**
     * Null when there is no payload or it is not a JSONObject, such as an array.
     */
    fun payloadObject(): JSONObject? = payload as? JSONObject

    fun toJson(): JSONObject =
        JSONObject().put("v", v).put("id", id).put("type", type).put("at", atMs).apply {
            // A null payload leaves the key out rather than writing a JSON null.
            if (payload != null) put("payload", payload)
        }

    fun serialise(): String = toJson().toString()

    /**
     * Whether this frame carries a secret, so that a log must never hold its
     * payload.
     */
    val carriesCredential: Boolean
        get() = type == PhoneFrame.SECRET_PROVIDE ||
            (type == PhoneFrame.CONNECTOR_COMMAND && payloadObject()?.has("values") == true)

    /**
     * Only this text is masked. serialise still sends a credential payload in full.
     */
    override fun toString(): String =
        if (carriesCredential)
            "RelayEnvelope(id=$id, type=$type, atMs=$atMs, payload=•••, v=$v)"
        else "RelayEnvelope(id=$id, type=$type, atMs=$atMs, payload=$payload, v=$v)"
}
