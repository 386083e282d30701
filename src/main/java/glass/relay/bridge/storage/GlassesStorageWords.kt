package glass.relay.bridge.storage

/**
 * The glasses' storage words: thresholds, video cost and the sentence for each level.
 * Everything here is a pure function of free bytes.
 */
object GlassesStorageWords {
    /** Share of the reserve under which storage is critical. */
    const val CRITICAL_FRACTION = 0.25

    /** Free bytes under which video is refused. */
    const val RESERVED_BYTES = 172_800_000L

    /** Bytes of recorded video per second, used to turn free bytes into minutes of video. */
    const val VIDEO_BYTES_PER_SECOND = 1_342_177L

    /**
     * Declaration order is the severity order; videoAllowed compares with < Warn, so reordering
     * changes which levels allow video.
     */
    enum class Level { Ok, Watch, Warn, Critical }

    /** The words shown for each storage level. */
    sealed interface Sentence {
        data class Free(val freeBytes: Long) : Sentence
        data class FreeWithVideo(val freeBytes: Long, val minutes: Long) : Sentence
        data object VideoOff : Sentence
        data object PlugIn : Sentence
    }

    /**
     * Classifies free bytes: critical under a quarter of the reserve, warn under the reserve,
     * watch under twice the reserve, else ok.
     */
    fun level(freeBytes: Long): Level = when {
        // 43_200_000 is CRITICAL_FRACTION × RESERVED_BYTES (0.25 × 172_800_000); negative free
        // bytes also land here.
        freeBytes < 43_200_000L -> Level.Critical
        freeBytes < RESERVED_BYTES -> Level.Warn
        // Twice RESERVED_BYTES.
        freeBytes < 345_600_000L -> Level.Watch
        else -> Level.Ok
    }

    /** Video may start only at Watch or calmer and with some video time above the reserve. */
    fun videoAllowed(freeBytes: Long): Boolean =
        level(freeBytes) < Level.Warn && videoSeconds(freeBytes) > 0

    /** The sentence for the level of the free bytes. */
    fun sentence(freeBytes: Long): Sentence = when (level(freeBytes)) {
        Level.Ok -> Sentence.Free(freeBytes.coerceAtLeast(0))
        // Minutes round down: 300_000_000 free leaves 127_200_000 above the reserve, 94 seconds,
        // so 1 minute.
        Level.Watch -> Sentence.FreeWithVideo(
            freeBytes.coerceAtLeast(0),
            (videoSeconds(freeBytes) / 60).coerceAtLeast(0),
        )
        Level.Warn -> Sentence.VideoOff
        Level.Critical -> Sentence.PlugIn
    }

    /**
     * The sentence to show for every level but Ok; null at Ok or when free bytes are unknown.
     */
    fun shown(freeBytes: Long?): Sentence? =
        freeBytes?.takeUnless { level(it) == Level.Ok }?.let { sentence(it) }

    /** Seconds of video the bytes above the reserve buy; 0 at or under it. */
    private fun videoSeconds(freeBytes: Long): Long =
        (freeBytes - RESERVED_BYTES).coerceAtLeast(0) / VIDEO_BYTES_PER_SECOND
}
