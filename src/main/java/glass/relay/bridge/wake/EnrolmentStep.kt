package glass.relay.bridge.wake

/** A step of the guided enrolment. */
sealed class EnrolmentStep {
    /** The wake models are still being prepared; [progress] is null when unknown. */
    data class Preparing(val progress: WakeModelProgress?) : EnrolmentStep()

    /** Recording take number [take]. */
    data class Recording(val take: Int) : EnrolmentStep()

    /** The captured take is being processed. */
    data object Thinking : EnrolmentStep()

    /** Take [take] was refused; [refusal] says why. */
    data class Refused(val refusal: EnrolmentRefusal, val take: Int) : EnrolmentStep()

    /** Asks whether to keep the take. */
    data class Confirm(
        val record: WakeEnrolmentRecord,
        val answersTo: String,
        /** The voiceprint for this take, if one was extracted; else null. */
        val voiceprint: Voiceprint? = null,
    ) : EnrolmentStep()

    /** Enrolment finished. */
    data class Done(
        val record: WakeEnrolmentRecord,
        val voiceprint: Voiceprint? = null,
    ) : EnrolmentStep()

    /** Ready to record take number [take]. */
    data class Ready(val take: Int) : EnrolmentStep()
}
