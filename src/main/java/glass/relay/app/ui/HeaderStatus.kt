package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.jobs.JobsStatus
import glass.relay.bridge.shell.Listening

/**
 * The header's status line: the running agents while any run, else the listening state. Returns
 * what it shows, or null when neither has anything to report. [onStatusRetry] reconnects from the
 * header's menu, not from this line.
 */
@Composable
fun HeaderStatus(
    work: HeaderWork?,
    listening: Listening?,
    onStatusTap: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onStatusRetry: (() -> Unit)?,
): Any? {
    val jobs = work?.let { JobsStatus.of(it.sessions) }
    if (jobs != null) {
        JobsStatusLine(jobs, onStatusTap, showDot = listening?.active == true)
        return jobs
    }
    if (listening != null) ListeningLine(listening, onStatusTap)
    return listening
}
