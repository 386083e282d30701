package glass.relay.bridge.day

/** A caption's leading glyph. */
enum class CaptionGlyph { HEARD, EDIT, AI, APP, WRITE, DAY, CLOCK, PICTURE }
