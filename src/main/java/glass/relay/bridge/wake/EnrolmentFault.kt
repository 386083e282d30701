package glass.relay.bridge.wake

/**
 * Why a recorded take is not good enough to enrol with.
 */
enum class EnrolmentFault {
    /** Shorter than [EnrolmentQuality.MIN_SECONDS]. */
    TooShort,
    /** Longer than [EnrolmentQuality.MAX_SECONDS]. */
    TooLong,
    /** Even the loudest stretch is below [EnrolmentQuality.minRms]. */
    TooQuiet,
    /** Too many samples pinned at full scale. */
    Clipped,
    /** No audio at all. */
    NothingHeard,
    /**
     * Ends the entries so members can follow.
     */
    ;

    /**
     * The string key shown to the user. Some faults are worded differently when the take came from the glasses.
     */
    fun key(source: EnrolmentSource): String = when (this) {
        // Only the length faults share one key across sources. The rest have a separate glasses
        // wording.
        TooShort -> "enrol_fault_too_short"
        TooLong -> "enrol_fault_too_long"
        TooQuiet -> if (source == EnrolmentSource.Glasses) "enrol_fault_too_quiet_glasses" else "enrol_fault_too_quiet"
        Clipped -> if (source == EnrolmentSource.Glasses) "enrol_fault_clipped_glasses" else "enrol_fault_clipped"
        NothingHeard -> if (source == EnrolmentSource.Glasses) "enrol_fault_nothing_glasses" else "enrol_fault_nothing"
    }
}
