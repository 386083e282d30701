package glass.relay.bridge.conversation

/**
 * Marks drawn in the lane to the left of the text.
 */
enum class StateGlyph {
    Done,

    /** Still going. */
    Clock,

    Withdrawn,
}
