package glass.relay.bridge.jobs

/** Tracks when a job went to work and reports the moment it goes quiet, from the sampled run
 *  state. */
class JobLanding {
    var atWorkSinceMs: Long? = null
        private set
    private var last: SessionRunState? = null

    /** Observe one sampled [state]; true iff a working job just finished/idled AND it was NOT stopped. */
    fun observe(state: SessionRunState, stopped: Boolean = false, nowMs: Long = 0): Boolean {
        val isWorking = { s: SessionRunState? -> s == SessionRunState.Running || s == SessionRunState.Waiting }
        val wasWorking = isWorking(last)
        last = state
        // Set only on entering work, so later Running or Waiting samples keep the first nowMs.
        if (isWorking(state) && !wasWorking) atWorkSinceMs = nowMs
        // The very first sample never reports a landing.
        if (!wasWorking) return false
        val quiet = state == SessionRunState.Idle || state == SessionRunState.Finished
        return quiet && !stopped
    }
}
