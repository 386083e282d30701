package glass.relay.bridge.voice

/**
 * Tracks whether the voice service is held, so that only a transition starts or
 * stops it.
 */
internal class VoiceServiceHold {
    /**
     * Starts down, so a first want(false) returns null.
     */
    private var up = false

    /** The transition which should now happen, if any. */
    enum class Change { Up, Down }

    /**
     * Record the state of the world and name what to do about it.
     *
     * Only a transition returns a change; repeating the current state returns null.
     */
    @Synchronized
    fun want(held: Boolean): Change? =
        if (held == up) null
        else {
            // Recorded before returning, so a repeat of the same value returns null even if the
            // caller has yet to act on this change.
            up = held
            if (held) Change.Up else Change.Down
        }

    /** Whether the service is currently held. */
    val held: Boolean @Synchronized get() = up
}
