package glass.relay.bridge.wake

/**
 * The microphone the wake-word runtime listens through. Audio is pushed to the sink given to
 * [open] as it arrives.
 */
interface WakeAudioSource {
    /**
     * Callbacks for changes in capture that the chunk stream itself cannot signal.
     */
    interface Events {
        /** The chunks stopped arriving without anyone asking. */
        fun lost()

        /**
         * Capture was withdrawn by something else that held the microphone, or given back.
         */
        fun interrupted(on: Boolean)

        /** The input devices changed. */
        fun devicesChanged()
    }

    var events: Events?

    /** Whether the platform could capture at all. */
    fun available(): Boolean

    /** Start delivering chunks to [sink]; false when capture could not start. */
    fun open(sink: (ShortArray) -> Unit): Boolean

    fun pause()

    fun close()
}
