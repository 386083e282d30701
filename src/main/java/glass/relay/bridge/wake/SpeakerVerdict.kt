package glass.relay.bridge.wake

/** The outcome of a speaker check. */
enum class SpeakerVerdict {
    /** Similar enough to the enrolled print to accept. */
    Owner,

    /** Clearly a different voice. */
    NotOwner,

    /** Between the two thresholds. */
    Unsure,

    /** No comparison has been made (no print, or a print from another model). */
    Unknown,
}
