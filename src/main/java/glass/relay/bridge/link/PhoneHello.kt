package glass.relay.bridge.link

import org.json.JSONException
import org.json.JSONObject

/**
 * The `phone.hello` frame this client sends itself.
 *
 * Every field but `install` is optional, and this client sends what it has,
 * nothing it does not.
 */
data class PhoneHello(
    val install: String,
    val name: String = "",
    val model: String = "",
    val os: String = "",
    val build: String = "",
    val updateNotice: Boolean = false,
    val can: Map<String, Int> = emptyMap(),
) {
    companion object {
        /** The payload key the update notice flag is sent under. */
        const val UPDATE_NOTICE_KEY = "update_notice"
    }

    /** The wire frame, or null when there is no install id to send. */
    @Throws(JSONException::class)
    fun frame(id: String, atMs: Long): String? {
        // A blank id, even one of only spaces, yields no frame at all rather than a hello missing
        // its only required field.
        if (install.isBlank()) return null
        val payload = JSONObject().put("install", install)

        // A field nobody filled is not sent.
        for ((key, value) in listOf(
            "name" to name,
            "model" to model,
            "os" to os,
            "build" to build,
        )) if (value.isNotEmpty()) payload.put(key, value)

        // The flag appears only when true. A receiver reads its absence as false.
        if (updateNotice) payload.put(UPDATE_NOTICE_KEY, true)

        // An empty map sends no `can` object, and each entry pairs a capability name with an int.
        if (can.isNotEmpty()) {
            val cando = JSONObject()
            for ((capability, method) in can) cando.put(capability, method)
            payload.put("can", cando)
        }

        // Any JSONException from building the payload propagates, as frame declares.
        return RelayEnvelope(id, OpeningFrame.PHONE_HELLO, atMs, payload).serialise()
    }
}
