package glass.relay.bridge.voice

/** Where a kept answer lives: named blobs with an extension and a MIME type. */
interface AnswerShelf {
    /** Names of everything on the shelf. */
    fun names(): List<String>

    /** True when the bytes are there. */
    fun put(name: String, ext: String, bytes: ByteArray, mime: String): Boolean

    /** Takes the named file away again. */
    fun remove(name: String)
}
