package glass.relay.bridge.jobs

import java.util.Locale

// The elapsed-time clock shared by every rendering of a job.
object JobClock {

    // Whether a session's clock should still be running: only while it is
    // running or waiting.
    fun ticks(session: AgentSession): Boolean =
        session.state == SessionRunState.Running || session.state == SessionRunState.Waiting

    // Whether the status line may tick: the session must tick, and the status
    // must be neither offline nor not answering.
    fun ticks(session: AgentSession, status: JobStatus): Boolean {
        if (!ticks(session)) return false
        return when (status.kind) {
            JobStatus.Kind.Offline -> false
            is JobStatus.Kind.NotAnswering -> false  // "not answering" owns the line
            else -> true
        }
    }

    // Elapsed seconds since the session started. A session that no longer ticks
    // is held at its last activity. Null when the needed stamp is missing.
    fun seconds(session: AgentSession, nowMs: Long): Long? {
        // A missing or zero start stamp gives null, never zero elapsed.
        if (session.startedAtMs <= 0L) return null
        val endMs = if (!ticks(session)) {
            if (session.lastActiveMs <= 0L) return null
            session.lastActiveMs
        } else {
            nowMs
        }
        // Clamped so an end stamp before the start never shows negative time; division truncates,
        // so 1999 ms counts as 1 second.
        return maxOf(0L, (endMs - session.startedAtMs) / 1000L)
    }

    // Elapsed as `12:34`, and past an hour `1h 22m`.
    fun elapsed(seconds: Long): String {
        // Negative input shows as 0:00.
        val s = maxOf(0L, seconds)
        // For example, 754 s gives 12:34 and 4920 s gives 1h 22m.
        if (s < 3600L) return String.format(Locale.ROOT, "%d:%02d", s / 60L, s % 60L)
        return String.format(Locale.ROOT, "%dh %02dm", s / 3600L, (s % 3600L) / 60L)
    }

    // The status line: steps and elapsed time. Missing steps count as zero; the
    // line is null only when there are no steps and no time.
    data class Line(val steps: Int, val time: String?)

    fun line(steps: Int?, seconds: Long?): Line? {
        val t = seconds?.let(::elapsed)
        val s = steps ?: 0
        /**
         * Zero steps with a time still yields a line.
         */
        if (s == 0 && t == null) return null
        return Line(s, t)
    }
}
