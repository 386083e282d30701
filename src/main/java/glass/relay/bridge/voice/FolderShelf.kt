/*
 * Stores answer files in a directory, adding -2, -3 and so on to the name until no file with that
 * extension exists. Write failures are reported as false instead of throwing.
 */
package glass.relay.bridge.voice

import java.io.File

class FolderShelf(private val directory: File) : AnswerShelf {
    override fun put(name: String, ext: String, bytes: ByteArray, mime: String): Boolean = try {
        directory.mkdirs()
        var stem = name
        var n = 2
        while (File(directory, "$stem.$ext").exists()) {
            stem = "$name-$n"
            n += 1
        }
        File(directory, "$stem.$ext").writeBytes(bytes)
        true
    } catch (_: Exception) {
        false
    }

    override fun names(): List<String> =
        directory.listFiles()?.map { it.name } ?: emptyList()

    override fun remove(name: String) {
        File(directory, name).delete()
    }
}
