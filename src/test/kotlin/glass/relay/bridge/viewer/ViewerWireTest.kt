/*
 * Checks what the viewer puts on the wire. A preview note carries the output version and private
 * scope. OutputReader builds file addresses from its OutputDoor's url(). A door with no base
 * address makes address building fail with OutputFault.Unreachable.
 */
package glass.relay.bridge.viewer

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** What the viewer puts on the wire: the preview it asks for and the file addresses it names. */
class ViewerWireTest {
    /**
     * The fake door prefixes paths with base, or returns null when base is null. Its get and
     * stream always answer 200 with an empty body.
     */
    private fun door(base: String?) = object : OutputDoor {
        override fun url(path: String): String? = base?.let { it + path }
        override fun get(path: String, timeoutMs: Long) = DoorAnswer(200, ByteArray(0))
        override fun stream(path: String, into: File, timeoutMs: Long) = DoorAnswer(200, ByteArray(0))
    }

    @Test
    fun aPreviewIsAskedForThePhoneAlone() {
        val json = ViewerNotes.preview("out-1", 2).toJson()

        assertEquals("output.preview", json.getString("action"))
        assertEquals("private", json.getString("scope"))
        assertEquals(2, json.getInt("version"))
    }

    @Test
    fun aFileIsNamedThroughTheDoorsAddress() {
        val reader = OutputReader(door("http://door.test"))

        // The output id and version go into the path, and the file name is percent-encoded, so its
        // space becomes %20.
        assertEquals(
            "http://door.test/v1/outputs/out-1/versions/2/file?path=a%20b.pdf",
            reader.fileURL("out-1", 2, "a b.pdf"),
        )
    }

    @Test
    fun aDoorWithNoAddressNamesNoFile() {
        val reader = OutputReader(door(null))

        // When the door's url() returns null, both fileURL and pictureURL throw instead of
        // returning an address.
        assertThrows(OutputFault.Unreachable::class.java) { reader.fileURL("out-1", 2, "a b.pdf") }
        assertThrows(OutputFault.Unreachable::class.java) { reader.pictureURL("out-1", 2) }
    }
}
