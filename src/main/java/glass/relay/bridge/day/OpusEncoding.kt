package glass.relay.bridge.day

/** The slice of the Opus encoder these files need. */
interface OpusEncoding {
    /** Encodes one frame. */
    fun encode(pcm: ShortArray): List<ByteArray>

    /** Flushes any lookahead audio. */
    fun finish(): List<ByteArray>

    /** In 48 kHz samples: how much of the file's start the encoder's lookahead owns. */
    val preSkip48k: Int

    /** Releases the native encoder, if there is one. */
    fun release() {}
}
