/*
 * Tracks which reporters currently say a call is under way: every start answers PAUSE, and the
 * last end answers RESUME only if a call was actually seen and a resume was asked for.
 */
package glass.relay.bridge.calls

class CallPause {
    enum class Reporter { CALL, AUDIO_SESSION }

    enum class Act {
        PAUSE,
        RESUME,
    }

    private val reporters = mutableSetOf<Reporter>()
    private var resumes = false
    private var sawCall = false

    val paused: Boolean
        get() = reporters.isNotEmpty()

    fun began(
        reporter: Reporter,
        conversationOpen: Boolean,
        expected: Boolean = false,
    ): Act {
        reporters += reporter
        if (reporter == Reporter.CALL || expected) sawCall = true
        if (conversationOpen || expected) resumes = true
        return Act.PAUSE
    }

    fun ended(reporter: Reporter): Act? {
        if (!reporters.remove(reporter)) return null
        if (reporter == Reporter.CALL) {
            // A call ending also clears any audio-session report, so a single CALL end can lift
            // the whole pause.
            reporters.remove(Reporter.AUDIO_SESSION)
        }
        if (reporters.isNotEmpty()) return null
        // Flags reset so the next pause starts fresh. For example, an AUDIO_SESSION start with
        // conversationOpen sets resumes but not sawCall, so its end returns null.
        val resume = resumes && sawCall
        resumes = false
        sawCall = false
        return if (resume) Act.RESUME else null
    }

    companion object {
        const val RESUME_AFTER_MS = 2_000L

        const val GIVEN_BACK_SETTLE_MS = 1_500L
    }
}
