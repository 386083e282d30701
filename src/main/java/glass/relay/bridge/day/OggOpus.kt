package glass.relay.bridge.day

/** Constants for Ogg page assembly and the Opus-in-Ogg headers (RFC 7845). */
internal object OggOpus {
    /**
     * Written as the vendor string of the OpusTags header; its byte length sets that header's
     * size.
     */
    const val VENDOR = "relay"

    /** A page closes at 50 packets (~1 s at 20 ms frames). */
    const val PACKETS_PER_PAGE = 50

    /** The segment-table ceiling of one Ogg page. */
    const val MAX_SEGMENTS = 255
}
