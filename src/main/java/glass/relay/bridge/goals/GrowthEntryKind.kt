package glass.relay.bridge.goals

/**
 * Where an entry came from.
 */
enum class GrowthEntryKind(val wire: String) {
    /**
     * Each constant carries its wire string separately, so renaming a constant leaves the wire
     * form unchanged.
     */
    Spoken("spoken"),

    Typed("typed"),

    Paper("paper"),

    Unknown("unknown"),
}
