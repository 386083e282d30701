package glass.relay.bridge.meet

import glass.relay.bridge.diagnostics.AppAct

/**
 * What to do when a call ends: resume here when the app is in front, else
 * notify once and wait for the person to come back.
 */
class CallReturn {

    /** What the end of a call calls for. */
    enum class Act {
        /** Nothing to do. */
        NONE,

        /** The app is in front: resume here. */
        RESUME_HERE,

        /** The app isn't in front: post the return notification. */
        NOTIFY
    }

    /** Notify once per time away; cleared on return. */
    var awaiting: Boolean = false
        private set

    fun callEnded(inCallsChapter: Boolean, appActive: Boolean): Act {
        // Outside the calls chapter awaiting is left as it was.
        if (!inCallsChapter) return Act.NONE
        if (appActive) {
            // Being in front clears any pending return, so a later time away notifies again.
            awaiting = false
            return Act.RESUME_HERE
        }
        // A second call ending while still away posts nothing more.
        if (awaiting) return Act.NONE
        awaiting = true
        return Act.NOTIFY
    }

    /** True once after a notification was posted, when the person comes back. */
    fun cameBack(): Boolean {
        // Clearing here makes this true just once per notification.
        if (!awaiting) return false
        awaiting = false
        return true
    }

    companion object {
        const val NOTIFICATION_ID = "meet.calls.back"

        /** Localization keys for the notification's title and body. */
        const val TITLE_KEY = "meet_call_return_title"
        const val BODY_KEY = "meet_call_return_body"

        /** The trimmed name, or "Relay" when it is null or blank. */
        fun titleName(name: String?): String {
            val trimmed = name?.trim()
            // A name of only spaces also falls back to "Relay".
            return if (trimmed.isNullOrEmpty()) "Relay" else trimmed
        }

        /**
         * Return flow records "call.return" with notified or back; resuming in front records
         * "call.resume" with ok.
         */
        fun notified(atMs: Long): AppAct = act("call.return", "notified", atMs)

        fun back(atMs: Long): AppAct = act("call.return", "back", atMs)

        fun resumed(atMs: Long): AppAct = act("call.resume", "ok", atMs)

        private fun act(action: String, outcome: String, atMs: Long): AppAct =
            AppAct(
                AppAct.Kind.ACTION,
                atMs,
                mapOf(
                    "action" to AppAct.Value.Id(action),
                    "outcome" to AppAct.Value.Id(outcome),
                ),
            )
    }
}
