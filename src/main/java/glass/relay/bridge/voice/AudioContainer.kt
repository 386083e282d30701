package glass.relay.bridge.voice

/** What an audio file is in, read from its first bytes. */
object AudioContainer {
    /**
     * The name to give these bytes, without the dot — or null when the container is not
     * recognised.
     */
    fun extension(data: ByteArray): String? {
        // Twelve bytes cover the farthest check, "WAVE" at 8..11, so at() never reads past the
        // end.
        if (data.size < 12) return null
        fun at(off: Int, magic: String): Boolean =
            magic.indices.all { data[off + it] == magic[it].code.toByte() }
        return when {
            at(0, "RIFF") && at(8, "WAVE") -> "wav"
            at(0, "OggS") -> "ogg"
            // Any ISO box with ftyp at offset 4 is named m4a, whatever its brand.
            at(4, "ftyp") -> "m4a"
            at(0, "fLaC") -> "flac"
            at(0, "ID3") -> "mp3"
            // Checked after ID3, so tagged files match there first.
            data[0] == 0xFF.toByte() && (data[1].toInt() and 0xE0) == 0xE0 -> "mp3" // MPEG frame sync: eleven set bits
            else -> null
        }
    }

    /**
     * Unrecognised extensions fall back to a generic binary type.
     */
    fun mime(ext: String): String = when (ext) {
        "wav" -> "audio/wav"
        "mp3" -> "audio/mpeg"
        "ogg" -> "audio/ogg"
        "m4a" -> "audio/mp4"
        "flac" -> "audio/flac"
        else -> "application/octet-stream"
    }
}
