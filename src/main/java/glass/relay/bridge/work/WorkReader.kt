package glass.relay.bridge.work

import glass.relay.bridge.feed.FeedWire

// The Work read surface: the no-work response check and the paths the app
// composes from Work-supplied ids.
object WorkReader {
    // Same rule as the feed's "no feed" response check.
    fun noWork(status: Int, contentType: String?) = FeedWire.noFeed(status, contentType)

    fun picturePath(output: String, version: Int) =
        "/v1/outputs/${pathComponent(output)}/versions/$version/picture"

    // Build an RFC 3986 path-segment component by byte: ASCII letters, digits and
    // the listed characters pass through, every other UTF-8 byte is percent-encoded.
    fun pathComponent(id: String): String {
        val out = StringBuilder()
        for (byte in id.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so the mask is needed. 0xC3 would otherwise be -61.
            val value = byte.toInt() and 0xff
            val char = Char(value)
            // The < 128 check stops Latin-1 letters such as Char(0xE9) from passing as raw bytes.
            // "/" is encoded, so "a/b" becomes "a%2Fb" and stays one segment.
            if (value < 128 && (char.isLetterOrDigit() || char in "!$&'()*+,-.:;=@_~")) {
                out.append(char)
            } else {
                // Gives two uppercase hex digits per byte, so "é" becomes "%C3%A9".
                out.append('%').append(String.format("%02X", value))
            }
        }
        return out.toString()
    }
}
