package glass.relay.bridge.voice

/**
 * Which canceller the phone microphone uses.
 */
enum class PhoneMicCanceller {
    /** The platform's own canceller. */
    Platform,

    /** This build's software canceller. */
    Software,

    /** No canceller. */
    None;

    /** False only for [Software]. */
    val suppressesNoise get() = this != Software

    /**
     * Platform wins whenever it started, even when software is available. None is chosen only when
     * neither is available.
     */
    companion object {
        /**
         * @param platformStarted whether the platform's canceller started.
         * @param software whether a software canceller is available.
         */
        fun choose(platformStarted: Boolean, software: Boolean): PhoneMicCanceller =
            if (platformStarted) Platform else if (software) Software else None
    }
}
