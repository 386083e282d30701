package glass.relay.bridge.meet

import glass.relay.bridge.conversation.AppMark

/**
 * APPS-chapter facts and small decisions.
 */
object MeetApps {

    const val CONNECTED_KEY = "meet_apps_connected"
    const val MORE_KEY = "meet_apps_more"

    /** How many proposals show before the rest collapse into a count. */
    const val SHOWN = 3

    /**
     * The visible [rows] and the [more] count hidden behind the overflow.
     */
    data class Rows(val rows: List<MeetProposal>, val more: Int)

    /** Collapsed: the first [SHOWN] proposals plus the hidden count;
     *  expanded (or short enough): all of them. */
    fun rows(proposals: List<MeetProposal>, expanded: Boolean): Rows {
        /**
         * With 5 proposals collapsed, the first 3 show and more = 2. Lists of 3 or fewer never
         * show a count, expanded or not.
         */
        if (expanded || proposals.size <= SHOWN) return Rows(proposals, 0)
        return Rows(proposals.take(SHOWN), proposals.size - SHOWN)
    }

    /**
     * Stable identity for the marks ([AppMark]): the Composio toolkit,
     * else the lowercase connector, host or name, mapped through
     * [AppMark.key] when it knows one.
     */
    fun markKey(proposal: MeetProposal): String =
        when (val route = proposal.route) {
            is MeetProposal.Route.Composio -> route.toolkit
            else -> (proposal.connector ?: proposal.host
                ?: proposal.name).lowercase()
        }.let { AppMark.key(it) ?: it }

    /**
     * Achieved when the box ended DONE or a connection was proven to have
     * landed.
     */
    fun achieved(
        boxEnded: MeetOutcome?,
        proofs: MeetAppsProofs,
    ): Boolean = boxEnded == MeetOutcome.DONE || proofs.landed

    /**
     * The lines under a proposal name: [seen] with [does] beneath it.
     */
    data class Lines(val seen: String, val does: String?)

    /** [MeetProposal.seen] with its [MeetProposal.does], else the trimmed
     *  reason alone; null when there's no reason at all. */
    fun lines(proposal: MeetProposal): Lines? {
        /**
         * A seen line wins over any reason, and its does line may still be null. The reason is
         * used only when seen is absent.
         */
        proposal.seen?.let { return Lines(it, proposal.does) }
        val reason = proposal.reason.trim()
        return if (reason.isEmpty()) null else Lines(reason, null)
    }

    /**
     * Which of [proposals] are connected per [facts] but neither flagged
     * connected nor told yet.
     */
    fun newlyConnected(
        proposals: List<MeetProposal>,
        facts: MeetAppsFacts,
        told: Collection<String>,
    ): List<MeetProposal> = proposals.filter {
        // Facts alone aren't enough. Skipping flagged and already-told ids means each proposal is
        // reported once, as long as the caller adds the ids to told.
        !it.connected && it.id !in told && it.isConnected(facts)
    }

    /**
     * Whether the proposal already reads connected: flagged connected,
     * already told, or connected per [facts].
     */
    fun reads(
        proposal: MeetProposal,
        facts: MeetAppsFacts,
        told: Collection<String>,
    ): Boolean = proposal.connected || proposal.id in told ||
        proposal.isConnected(facts)

    /**
     * The pending proposal an APPS-chapter Connect [need] asks for. Null
     * when the need is anything else, its proposal was already [handled]
     * or isn't among [proposals], or it already [reads] connected.
     */
    fun asked(
        need: MeetNeed?,
        proposals: List<MeetProposal>,
        facts: MeetAppsFacts,
        told: Collection<String>,
        handled: Set<String>,
    ): MeetProposal? {
        // Only an APPS-chapter Connect need can name a proposal; every other need yields null
        // before the proposal is looked at.
        if (need == null || need.chapter != MeetChapter.APPS ||
            need.kind != MeetNeed.Kind.Connect
        ) return null
        val proposal = need.proposal ?: return null
        // A proposal without an id can never match an entry in proposals, so it is treated as
        // absent.
        if (proposal.id == null || proposal.id in handled) return null
        // Returns the entry from proposals, not the need's copy, so its current connected flag is
        // the one checked.
        val pending = proposals.firstOrNull { it.id == proposal.id }
            ?: return null
        return if (reads(pending, facts, told)) null else pending
    }
}
