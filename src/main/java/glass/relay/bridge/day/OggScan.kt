package glass.relay.bridge.day

/**
 * completeBytes tells where a file can be cut to keep only checked pages; serial and lastSequence
 * let a closing page continue the same stream.
 */
data class OggScan(
    /** Bytes up to and including the last complete page. */
    val completeBytes: Int,
    val pages: Int,
    val serial: Int,
    /** The page number a finalising page must continue after. */
    val lastSequence: Int,
    /** Position of the last decodable sample, in 48 kHz units. */
    val lastGranule: Long,
    /** An intact file ends with one (RFC 3533). */
    val endsWithEOS: Boolean,
    val preSkip: Int,
) {
    /** Audio the file holds, in seconds. */
    val seconds: Double get() = maxOf(0L, lastGranule - preSkip).toDouble() / 48_000.0

}
