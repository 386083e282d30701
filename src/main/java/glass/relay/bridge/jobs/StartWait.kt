package glass.relay.bridge.jobs

// How a session's start is going: exactly one of three — still starting, a failed start
// (carrying its own line), or nothing to say. A computer the bridge cannot reach is one case
// of a failed start: when the unreached list names it, the wait ends at once instead of
// running out the full window.
sealed class StartWait {
    // Nothing is starting just now.
    data object Idle : StartWait()

    // The start has been waiting since [atMs] and has not arrived yet.
    data class Starting(val atMs: Long) : StartWait()

    // The start was refused or did not arrive in time: the line to show instead of waiting on.
    data class Failed(val line: SessionLine) : StartWait()

    val isStarting: Boolean get() = this is Starting

    // The failed start's own line, or null while the start is still arriving or nothing is
    // starting.
    val failure: SessionLine? get() = (this as? Failed)?.line

    companion object {
        /**
         * Where a starting session's arrival is: nothing starting, waiting, or one failed
         * answer. Takes the current time as a parameter instead of reading the clock, so a
         * fixed instant and an already-passed window can be tested directly.
         */
        fun of(startedAtMs: Long?, nowMs: Long, computer: String, unreached: List<UnreachedComputer> = emptyList()): StartWait = when {
            // With no recorded start this is Idle, even if the unreached list names the computer.
            startedAtMs == null -> Idle
            // The unreached list is checked before the clock, so a computer already known to be
            // unreachable fails at once rather than after the window. Names match ignoring case.
            unreached.any { it.name.equals(computer, ignoreCase = true) } -> Failed(SessionPage.notAnswering(computer))
            // The window is 10 seconds and inclusive. A start at 1_000 fails at 11_000.
            nowMs - startedAtMs >= 10_000 -> Failed(SessionPage.notAnswering(computer))
            else -> Starting(startedAtMs)
        }

        /**
         * The line for a start that was refused: an unreachable computer reads as the
         * computer not answering, anything else as a failed start.
         */
        fun refused(error: String, computer: String): SessionLine =
            if (SessionPage.unreachable(error)) SessionPage.notAnswering(computer)
            else SessionLine.StartFailed
    }
}
