package glass.relay.bridge.steer

import org.json.JSONObject

/// The `picture` answer's wire shape. [data] is base 64.
data class SteerPicture(
    val mime: String,
    val width: Int,
    val height: Int,
    val data: String,
) {
    /**
     * Every field is always written, and [data] is already base-64 text rather than raw bytes.
     */
    fun json(): JSONObject = JSONObject()
        .put("mime", mime)
        .put("width", width)
        .put("height", height)
        .put("data", data)
}
