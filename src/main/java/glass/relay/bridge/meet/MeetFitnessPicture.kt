package glass.relay.bridge.meet

import java.net.URLEncoder

/**
 * The picture as this device can fetch it: [path] is where the [drawer] serves its bytes.
 */
data class MeetFitnessPicture(val id: String, val drawer: Drawer) {
    /**
     * URLEncoder encodes a space as "+", which a path does not read as a space, so "a b" becomes
     * "a%20b".
     */
    val path: String
        get() = "/v1/${drawer.wire}/${URLEncoder.encode(id, "UTF-8").replace("+", "%20")}/bytes"

    enum class Drawer(val wire: String) {
        ATTACHMENTS("attachments"),
        PHOTOS("photos"),
    }
}
