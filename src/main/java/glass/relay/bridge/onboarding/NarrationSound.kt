package glass.relay.bridge.onboarding

/**
 * Decides, from the phone's ringer mode, whether narration may make any sound.
 *
 * A pure statement of policy, kept apart from reading the mode from the platform.
 */
internal object NarrationSound {
    /**
     * The phone's ringer mode, reduced to the three it has.
     */
    enum class Ringer {
        /** Plays sound. */
        NORMAL,

        /** Vibrates instead of ringing. */
        VIBRATE,

        /** Makes no sound. */
        SILENT,
    }

    /**
     * Only the normal ringer mode allows sound.
     */
    fun audible(ringer: Ringer): Boolean = ringer == Ringer.NORMAL
}
