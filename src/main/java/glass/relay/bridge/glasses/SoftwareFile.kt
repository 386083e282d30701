package glass.relay.bridge.glasses

/**
 * A file the updater path understands, parsed once: [name] carries no suffix, failures
 * carry the words to show.
 */
sealed interface SoftwareFile {
    /** The name to show — the image's own for a parsed image, the file's for a wifi set. */
    val name: String

    /** A parsed firmware image. */
    data class Image(val image: FirmwareImage) : SoftwareFile {
        override val name get() = image.name
    }

    /** A Wi-Fi firmware set (a cpio archive). */
    class WifiImage(override val name: String, val bytes: ByteArray) : SoftwareFile

    companion object {
        /** The wifi branch names a wifi set must contain. */
        val BRANCHES = listOf("sdnand", "nor", "now_A_next_B", "now_B_next_A")

        /**
         * Parse and check one file of unknown kind. A wifi set takes its name from the
         * file; everything else must parse as a firmware image — `Unsupported` with the
         * words to show when it does not.
         */
        fun open(fileName: String, data: ByteArray, wifiImages: Boolean): Result<SoftwareFile> {
            // Data shorter than 6 bytes gives a shorter string that matches neither magic.
            val magic = String(data, 0, minOf(6, data.size), Charsets.US_ASCII)
            // A cpio carrying the named branches is recognised before any image parse
            // that would reject it as malformed.
            if (wifiImages && (magic == "070701" || magic == "070702")) {
                // Latin-1 maps each byte to one char, so the whole file, not just its head, is
                // searched with no decode failure.
                val head = String(data, Charsets.ISO_8859_1)
                return if (data.size > 512 && BRANCHES.all { head.contains(it) }) {
                    // Drops the last suffix: "wifi.cpio" becomes "wifi"; a name without a dot
                    // stays whole.
                    Result.success(WifiImage(fileName.substringBeforeLast('.'), data))
                } else {
                    Result.failure(FirmwareFault(
                        FirmwareFault.Code.Unsupported,
                        UpdateWords.NotASoftwareFile,
                        "$fileName: ${data.size} bytes, branches missing"))
                }
            }
            // Only Refused becomes a failure; any other exception from parse propagates.
            return try {
                Result.success(Image(FirmwareImage.parse(data)))
            } catch (refused: FirmwareImage.Refused) {
                Result.failure(FirmwareFault(
                    FirmwareFault.Code.Unsupported,
                    refused.error.words,
                    "$fileName: ${refused.error}"))
            }
        }
    }
}
