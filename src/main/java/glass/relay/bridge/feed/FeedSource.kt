package glass.relay.bridge.feed

import glass.relay.bridge.conversation.ApprovalRequest
import glass.relay.bridge.feed.FeedItem.Kind
import glass.relay.bridge.feed.FeedItem.Opens
import glass.relay.bridge.feed.FeedItem.Status
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.SessionFeed
import glass.relay.bridge.jobs.SessionRunState

/// The phone-local sources: the phone's approvals, its waiting and running
/// sessions, and its done cards.
object FeedSource {

    /// Build the phone's slice of the board.
    ///
    /// - [approvals]: the pending approval requests.
    /// - [sessions]: the sessions (waiting / running).
    /// - [live]: per session id, the lines the host holds.
    /// - [done]: the done cards.
    fun phone(
        approvals: List<ApprovalRequest>,
        sessions: List<AgentSession>,
        live: Map<String, List<SessionFeed.Line>>,
        done: List<DoneCard>,
    ): List<FeedItem> {
        val items = mutableListOf<FeedItem>()

        // Approvals are matched only against the phone's own sessions.
        val local = sessions.filter { it.computer.isEmpty() }

        // A phone-spawned pending-approval session shows its APPROVAL line
        // directly (already on the board) — do not warn a second time.
        val waitingWithApproval = approvals.map { it.sessionId }.toSet()

        // NEEDS YOU — pending approvals first.
        for (a in approvals) {
            // Null when the approval's session is not one of the phone's own. The row then has no
            // detail.
            val s = local.firstOrNull { it.id == a.sessionId }
            items.add(
                FeedItem(
                    id = "approval.${a.id}",
                    kind = Kind.NeedsYou, status = Status.Asking, atMs = null,
                    title = FeedItem.words(a.summary) ?: "",
                    detail = s?.title,
                    opens = Opens.Approval(a.id),
                )
            )
        }

        // A session waiting on a typed question also needs the person — unless we
        // already surfaced its approval above. Most recently moved first.
        val waiting = sessions.withIndex()
            .filter { it.value.state == SessionRunState.Waiting }
            .filterNot { it.value.computer.isEmpty() && it.value.id in waitingWithApproval }
            .sortedWith { a, b ->
                val ma = moved(a.value) ?: 0L
                val mb = moved(b.value) ?: 0L
                // Latest move first. A session with no move time counts as 0 and sinks; ties keep
                // the input order.
                if (ma != mb) mb.compareTo(ma) else a.index.compareTo(b.index)
            }
            .map { it.value }
        // Waiting and running rows share the `session.` id form. A session has one state, so one
        // session never makes two rows.
        for (s in waiting) {
            items.add(
                FeedItem(
                    id = "session.${s.rowID}",
                    kind = Kind.NeedsYou, status = Status.Asking,
                    atMs = moved(s), title = s.title,
                    detail = question(s),
                    computer = FeedItem.words(s.computer),
                    opens = Opens.Session(s.rowID),
                )
            )
        }

        // HANDED OFF — what is still running.
        for (s in sessions) {
            if (s.state == SessionRunState.Running) {
                // Only the phone's own sessions read `live`. A remote running row has no detail
                // line.
                items.add(
                    FeedItem(
                        id = "session.${s.rowID}",
                        kind = Kind.HandedOff, status = Status.Working,
                        atMs = moved(s), title = s.title,
                        detail = if (s.computer.isEmpty()) lastLine(live[s.id] ?: emptyList()) else null,
                        computer = FeedItem.words(s.computer),
                        opens = Opens.Session(s.rowID),
                        startedAtMs = s.startedAtMs.takeIf { it > 0 },
                        unreachable = !s.connected,
                    )
                )
            }
        }

        // DONE — the finished.
        for (d in done) {
            // A non-positive finish time becomes null, an empty computer becomes null, and
            // `delivered` is preferred over `summary`.
            items.add(
                FeedItem(
                    id = "done.${d.id}",
                    kind = Kind.Done,
                    status = Status.Finished(d.outcome),
                    atMs = d.finished.takeIf { it > 0 },
                    title = FeedItem.words(d.title) ?: "",
                    detail = d.delivered ?: d.summary,
                    computer = d.computer.ifEmpty { null },
                    opens = Opens.Done(d.id),
                    done = d,
                )
            )
        }

        // The order built above is the input order; the final order comes from `ordered`.
        return FeedItem.ordered(items)
    }

    // ── helpers ──────────────────────────────────────────────────────────────────

    private fun moved(s: AgentSession): Long? {
        // A last-active time wins. A non-positive value counts as absent and falls back to the
        // start time. For example, lastActive 0 and started 1200 give 1200.
        val m = s.lastActiveMs?.takeIf { it > 0 }
        return m ?: s.startedAtMs?.takeIf { it > 0 }
    }

    private fun question(s: AgentSession): String? {
        val p = s.pending.firstOrNull() ?: return null
        // If the pending prompt yields nothing, the first field's prompt is tried.
        return FeedItem.words(p.prompt) ?: FeedItem.words(p.fields.firstOrNull()?.prompt)
    }

    /// The last non-user line of a running session — the row's secondary
    /// line. User echoes are skipped: the reader wants what the agent is doing.
    private fun lastLine(lines: List<SessionFeed.Line>): String? {
        // The latest non-user line is used even when its text is null. Earlier lines are not
        // tried.
        val l = lines.lastOrNull { it.role != "user" } ?: return null
        return l.text?.let { FeedItem.firstLine(it) }
    }
}
