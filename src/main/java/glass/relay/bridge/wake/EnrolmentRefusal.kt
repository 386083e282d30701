package glass.relay.bridge.wake

/**
 * Why an enrolment was refused.
 */
sealed class EnrolmentRefusal {
    /** The spotter did not hear the name. */
    data object NotHeard : EnrolmentRefusal()

    /** The take itself was not good enough. */
    data class Audio(val fault: EnrolmentFault) : EnrolmentRefusal()

    data object NotReproducible : EnrolmentRefusal()

    data object EngineUnavailable : EnrolmentRefusal()

    /** The user-facing string key. Takes the source because audio faults are worded per source
     * ([EnrolmentFault.key]). */
    fun key(source: EnrolmentSource): String = when (this) {
        is Audio -> fault.key(source)
        /**
         * Only Audio is worded per source; these keys are the same for both.
         */
        NotHeard -> "enrol_not_heard"
        NotReproducible -> "enrol_not_reproducible"
        EngineUnavailable -> "enrol_engine_unavailable"
    }
}
