package glass.relay.bridge.glasses

/**
 * What an imported file is, decided from its file name.
 */
enum class GlassesMediaKind(val wire: String) {
    Photo("photo"), Video("video"), Audio("audio");

    companion object {
        /**
         * Lowercased, so ".JPG" matches. A name with no listed extension, such as "clip", counts
         * as Audio.
         */
        fun of(name: String): GlassesMediaKind = name.lowercase().let { lower ->
            when {
                lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") -> Photo
                lower.endsWith(".mp4") || lower.endsWith(".avi") || lower.endsWith(".mov") -> Video
                else -> Audio   // anything else counts as audio
            }
        }
    }
}
