/*
 * Turns audio-mode readings into call edges: note returns true or false only when the in-progress
 * state flips, and null when it is unchanged.
 */
package glass.relay.bridge.calls

class PhoneCallWatch {
    private var inProgress = false

    fun note(mode: Int): Boolean? {
        val now = inProgress(mode)
        if (now == inProgress) return null
        inProgress = now
        return now
    }

    companion object {
        const val MODE_RINGTONE = 1

        const val MODE_IN_CALL = 2

        const val MODE_CALL_SCREENING = 4

        fun inProgress(mode: Int): Boolean = mode == MODE_RINGTONE || mode == MODE_IN_CALL || mode == MODE_CALL_SCREENING
    }
}
