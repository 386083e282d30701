package glass.relay.bridge.accounts

/**
 * What to say while the phone works on an accounts ask.
 * Pure: each condition maps to one line; already heard means stay quiet.
 */
object AccountsWait {

    /** The phone-side pairing states that change what to say. */
    enum class Pairing { Unpaired, Broken, Paired }

    /**
     * One spoken line, or null to stay quiet. An unpaired or broken
     * phone is said out loud rather than left to silence; a
     * paired phone with a closed link says offline.
     */
    fun line(pairing: Pairing, linkOpen: Boolean, heard: Boolean): String? {
        // Heard wins over every state, so even an unpaired phone stays quiet once its line was
        // spoken.
        if (heard) return null
        return when (pairing) {
            Pairing.Unpaired -> "accounts_set_up_first"
            Pairing.Broken -> "accounts_finish_setting_up"
            // Only a paired phone looks at linkOpen.
            Pairing.Paired -> if (linkOpen) "accounts_asking" else "accounts_ai_offline"
        }
    }
}
