package glass.relay.bridge.voice

/** Room loudness band; [raw] is its wire form. */
enum class RoomBand(val raw: String) {
    /**
     * These raw strings are the wire form. Renaming a case must leave them unchanged.
     */
    Quiet("quiet"),
    Normal("normal"),
    Loud("loud"),
    Unknown("unknown"),
}
