package glass.relay.bridge.diagnostics

/** Pure mapping from an exit to the perf spool's prior_exit cause vocabulary. */
object ExitMapping {

    // Reason codes matching [android.app.ApplicationExitInfo], kept local so the mapping
    // does not depend on the compileSdk.
    const val REASON_UNKNOWN = 0
    /**
     * Values must equal the framework codes they mirror, or that reason is routed to the wrong
     * cause.
     */
    const val REASON_EXIT_SELF = 1
    const val REASON_SIGNALED = 2
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH = 4
    const val REASON_CRASH_NATIVE = 5
    const val REASON_ANR = 6
    const val REASON_INITIALIZATION_FAILURE = 7
    const val REASON_PERMISSION_CHANGE = 8
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_USER_REQUESTED = 10
    const val REASON_USER_STOPPED = 11
    const val REASON_DEPENDENCY_DIED = 12
    const val REASON_OTHER = 13
    const val REASON_FREEZER = 14
    const val REASON_PACKAGE_STATE_CHANGE = 15
    const val REASON_PACKAGE_UPDATED = 16

    /** Importance thresholds matching [android.app.ActivityManager.RunningAppProcessInfo]. */
    const val IMPORTANCE_FOREGROUND = 100
    /**
     * This is also the cut-off for [background]: importance 200 is not background, and 201 and
     * above is.
     */
    const val IMPORTANCE_VISIBLE = 200

    /** POSIX death signals used by [android.app.ApplicationExitInfo.getStatus] for a native crash. */
    const val SIGILL = 4
    const val SIGBUS = 7
    const val SIGSEGV = 11

    /**
     * Resolve the prior-exit cause. [exit] is the prior death (null = none known).
     * [diedInFront] tells whether the process died in the foreground, where every kill counts;
     * deaths behind are classified by [behind].
     */
    fun priorExit(diedInFront: Boolean, exit: Exit?): AppEventPriorExit {
        // The side decides the default: a missing exit is Clean behind but Unknown in front.
        if (!diedInFront) return behind(exit)
        exit ?: return AppEventPriorExit.Unknown
        // Codes not listed, including REASON_UNKNOWN and REASON_OTHER, resolve to Unknown in
        // front.
        return when (exit.reason) {
            // A low-memory kill in front is always Memory, with no importance check.
            REASON_LOW_MEMORY -> AppEventPriorExit.Memory
            REASON_CRASH, REASON_CRASH_NATIVE, REASON_INITIALIZATION_FAILURE -> AppEventPriorExit.Crash
            REASON_ANR -> AppEventPriorExit.Watchdog
            // In the foreground every kill below counts.
            REASON_SIGNALED, REASON_PERMISSION_CHANGE, REASON_EXCESSIVE_RESOURCE_USAGE, REASON_USER_REQUESTED,
            REASON_USER_STOPPED, REASON_DEPENDENCY_DIED, REASON_FREEZER, REASON_PACKAGE_STATE_CHANGE, REASON_PACKAGE_UPDATED,
            -> AppEventPriorExit.Killed
            REASON_EXIT_SELF -> AppEventPriorExit.Clean
            else -> AppEventPriorExit.Unknown
        }
    }

    /**
     * Classify a death that happened behind (background/idle). A missing exit, or a kill while
     * the process was in the background, is [AppEventPriorExit.Clean].
     */
    private fun behind(exit: Exit?): AppEventPriorExit {
        if (exit == null) return AppEventPriorExit.Clean
        return when (exit.reason) {
            // A kill behind the screen counts only when the process was not in the background.
            REASON_SIGNALED, REASON_EXCESSIVE_RESOURCE_USAGE, REASON_DEPENDENCY_DIED, REASON_OTHER, REASON_FREEZER ->
                if (background(exit.importance)) AppEventPriorExit.Clean else AppEventPriorExit.Killed
            // Likewise a low-memory kill counts only when the process was not in the background.
            REASON_LOW_MEMORY ->
                if (background(exit.importance)) AppEventPriorExit.Clean else AppEventPriorExit.Memory
            // Crashes and ANRs count even behind the screen.
            REASON_CRASH, REASON_CRASH_NATIVE, REASON_INITIALIZATION_FAILURE -> AppEventPriorExit.Crash
            REASON_ANR -> AppEventPriorExit.Watchdog
            // EXIT_SELF, user stops and the rest: nothing to report.
            else -> AppEventPriorExit.Clean
        }
    }

    /** The metric name for a death's perf counter, or null when the exit has none. */
    fun perfName(exit: Exit): String? = when (exit.reason) {
        REASON_LOW_MEMORY -> "exit.memory"
        // For a native crash the status is the signal number, so SIGSEGV (11) and SIGBUS (7) share
        // bad_access.
        REASON_CRASH_NATIVE -> when (exit.status) {
            SIGSEGV, SIGBUS -> "exit.bad_access"
            SIGILL -> "exit.illegal_instruction"
            else -> "exit.abnormal"
        }
        REASON_INITIALIZATION_FAILURE -> "exit.abnormal"
        REASON_ANR -> "exit.watchdog"
        REASON_EXCESSIVE_RESOURCE_USAGE -> "exit.cpu"
        // EXIT_SELF and the user, permission, freezer and package reasons get null, so no counter
        // is named.
        REASON_SIGNALED, REASON_DEPENDENCY_DIED, REASON_OTHER -> "exit.killed"
        else -> null
    }

    /** Whether [importance] lies beyond the visible tier, i.e. in the background. */
    fun background(importance: Int): Boolean = importance > IMPORTANCE_VISIBLE

    /** A prior process death, decoupled from the framework types. */
    data class Exit(
        val reason: Int,
        val status: Int,
        val importance: Int,
        val pid: Int,
        val timestampMs: Long,
        val description: String? = null,
    )
}
