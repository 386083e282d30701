package glass.relay.bridge.jobs

/**
 * What to draw in the agent-session page and where it goes, from the facts it's built out of.
 *
 * You can't be shown an answer that isn't there yet, and every way the exchange ends produces a
 * line a person can act on.
 */
data class SessionPage(val body: Body, val foot: Foot, val problem: SessionLine?) {

    enum class Body { Waiting, Transcript, Problem }

    /** What sits under the transcript. */
    sealed class Foot {
        /** Nothing under the transcript. */
        data object None : Foot()

        /** A problem to report while the transcript is still shown. */
        data object Problem : Foot()

        /** Read-only, with the line that says why. */
        data class ReadOnly(val line: SessionLine) : Foot()

        data object Composer : Foot()
    }

    companion object {
        /** How long the transport gets before a missing answer counts as a problem. */
        const val ANSWER_WITHIN_MS = 10_000L

        fun of(
            session: AgentSession,
            /** The newest window we have, whether or not it is for this exchange. */
            window: SessionTranscript?,
            windowAtMs: Long?,
            askedAtMs: Long,
            nowMs: Long,
            unreached: List<UnreachedComputer> = emptyList(),
            /** Whether the relay is online. */
            online: Boolean,
            /** Whether the transcript already has lines; if so it is shown regardless. */
            hasLines: Boolean,
        ): SessionPage {
            // A window counts only if it is stamped at or after the question. With no stamp, it
            // counts only when askedAtMs is zero or below. For example, a question asked at 5000
            // and a window stamped 4999 make the window stale.
            val fresh = window != null && (windowAtMs ?: 0L) >= askedAtMs
            // A stale window is passed as null, so an error left over from an earlier exchange is
            // never reported for this one.
            val problem =
                problem(session, window.takeIf { fresh }, fresh, askedAtMs, nowMs, unreached, online)
            val body =
                when {
                    // Text already on screen stays.
                    hasLines -> Body.Transcript
                    // A problem outranks the spinner.
                    problem != null -> Body.Problem
                    // Only this window answers the question, not one shown a moment earlier.
                    fresh -> Body.Transcript
                    else -> Body.Waiting
                }
            val chats = session.readOnly
            val foot =
                when {
                    // A problem takes the foot ahead of the composer and any read-only line.
                    problem != null ->
                        // When the body already shows the problem, the foot stays empty.
                        if (body == Body.Problem) Foot.None else Foot.Problem
                    session.isSteerable -> Foot.Composer
                    chats != null -> Foot.ReadOnly(SessionLine.Said(chats))
                    // A named computer whose clock isn't ticking reads as read-only.
                    session.computer.isNotEmpty() && !JobClock.ticks(session) ->
                        Foot.ReadOnly(SessionLine.ReadOnly)
                    else -> Foot.None
                }
            return SessionPage(body, foot, problem)
        }

        /**
         * What went wrong with this exchange, if anything: the computer being disconnected or
         * already known to be unreached, an error in the window, or no answer in time.
         *
         * `null` when nothing has gone wrong yet.
         */
        internal fun problem(
            session: AgentSession,
            window: SessionTranscript?,
            answered: Boolean,
            askedAtMs: Long,
            nowMs: Long,
            unreached: List<UnreachedComputer>,
            online: Boolean,
        ): SessionLine? {
            // Trimmed, so a name of only spaces counts as no computer, and the unreached match
            // ignores case.
            val name = session.computer.trim()
            if (name.isNotEmpty()) {
                // This check comes before the window, so a disconnected named computer reports not
                // answering even when the window holds some other error.
                if (!session.connected) return notAnswering(name)
                // A computer the bridge already failed to reach won't answer this either.
                if (unreached.any { it.name.equals(name, ignoreCase = true) }) return notAnswering(name)
            }
            // An error that reads as unreachable becomes not answering. Any other error means the
            // reply could not be read.
            window?.error?.let { error ->
                if (!unreachable(error)) return SessionLine.CouldNotRead
                return if (name.isEmpty()) SessionLine.AiNotAnswering else notAnswering(name)
            }
            // The limit is inclusive: a question asked at 1000 shows the problem from 11000 on.
            // Any fresh window stops this clock, even one without lines.
            if (!answered && nowMs - askedAtMs >= ANSWER_WITHIN_MS) {
                // Out of time: without a named computer or a live relay, it is the AI that isn't answering.
                return if (name.isEmpty() || !online) SessionLine.AiNotAnswering
                else notAnswering(name)
            }
            return null
        }

        /** Whether a server error says the question never reached anybody. */
        fun unreachable(error: String): Boolean {
            // Lowercased and matched as substrings, so "Request Timed Out after 30s" counts as
            // unreachable.
            val e = error.lowercase()
            return listOf(
                "not reachable", "unreachable", "not answering", "isn't answering",
                "did not answer", "has not answered", "asleep", "timed out", "timeout",
                "deadline", "offline", "no such computer", "not connected", "connection refused",
                "no answer",
            ).any(e::contains)
        }

        /** The not-answering line, naming the machine where it can. */
        fun notAnswering(computer: String): SessionLine = SessionLine.NotAnswering(computerName(computer))

        /** A Send that did not go, said the way [problem] would have said it had the reader seen it. */
        fun sendFault(error: String, computer: String): SessionLine {
            // Trimmed as in problem, so a failed Send and the page give the same line for the same
            // error.
            val name = computer.trim()
            return when {
                !unreachable(error) -> SessionLine.SendFailed
                name.isEmpty() -> SessionLine.AiNotAnswering
                else -> notAnswering(name)
            }
        }

        /** `accounts-mac-mini-6` → `Mac mini`, `accounts-macbook-2` → `MacBook`. Null when the slug
         *  names no machine. */
        fun computerName(raw: String): String? {
            // Underscores and spaces become hyphens, so "Mac Mini" and "mac_mini" both match
            // "mac-mini".
            val s = raw.lowercase().replace("_", "-").replace(" ", "-")
            // Order matters: "macbook" and "imac" are tested before the bare word. A bare "mac"
            // must be a whole token, so "accounts-mac-6" gives Mac but "machine-1" gives null.
            return when {
                "macbook" in s -> "MacBook"
                "imac" in s -> "iMac"
                "mac-mini" in s || "macmini" in s -> "Mac mini"
                "mac-studio" in s || "macstudio" in s -> "Mac Studio"
                "mac" in s.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() } -> "Mac"
                else -> null
            }
        }
    }
}
