package glass.relay.bridge.meet

import glass.relay.bridge.accounts.CodingAccountRow

/**
 * The pure decisions of the "make it smarter" chapter: vendor words, the plan
 * seats paired with coding accounts, and the lines picked from proofs.
 */
object MeetSmarter {
    /** The packaged plans used when the card brings none. */
    val DEFAULT_PLANS =
        listOf(
            MeetPlan("claude-code", "Claude", connected = false),
            MeetPlan("codex", "ChatGPT", connected = false),
        )

    /**
     * Normalize a vendor word into the wire name, so "anthropic", "claude",
     * "claude_code", "openai", "chatgpt" and any casing all match the same
     * plan. An unknown or missing word yields null.
     */
    fun vendor(raw: String?): String? =
        when (raw?.trim()?.lowercase()) {
            "anthropic", "claude-code", "claude_code", "claude" -> "claude-code"
            "openai", "codex", "chatgpt" -> "codex"
            else -> null
        }

    /** The display name used for a vendor when none is given. */
    fun defaultName(vendor: String): String = if (vendor == "claude-code") "Claude" else "ChatGPT"

    /**
     * Pair each plan with the first coding account whose normalized vendor
     * matches. The card's plans are used when present and non-empty, the
     * packaged defaults otherwise.
     */
    fun rows(
        card: MeetCard.Smarter?,
        accounts: List<CodingAccountRow>,
    ): List<Row> =
        (card?.plans?.takeIf { it.isNotEmpty() } ?: DEFAULT_PLANS).map { plan ->
            Row(plan, accounts.firstOrNull { vendor(it.vendor) == plan.vendor })
        }

    /**
     * Whether a seat counts as connected: by the plan's own flag, by the told
     * set, or by a connected account.
     */
    fun reads(
        row: Row,
        told: Collection<String>,
    ): Boolean = row.plan.connected || row.plan.vendor in told || row.account?.isConnected == true

    /** The reason line key for a plan's seat. */
    fun reasonKey(vendor: String): String = if (vendor == "claude-code") REASON_CLAUDE_KEY else REASON_PLAN_KEY

    /** The model badge shown for a vendor, or null when it has none. */
    fun badge(vendor: String): String? = if (vendor == "claude-code") "Opus 5.5" else null

    /** Reason line key for the Claude plan. */
    const val REASON_CLAUDE_KEY = "meet_smarter_reason_claude"

    /** Reason line key for any other plan. */
    const val REASON_PLAN_KEY = "meet_smarter_reason_plan"

    /** Whether any seat is connected yet. */
    fun achieved(
        rows: List<Row>,
        told: Collection<String>,
    ): Boolean = rows.any { reads(it, told) }

    /**
     * The vendors that became connected through their account alone: not
     * connected by the plan's flag, not already told, but with a connected
     * account.
     */
    fun newlyConnected(
        rows: List<Row>,
        told: Collection<String>,
    ): List<String> =
        rows
            .filter { !it.plan.connected && it.plan.vendor !in told && it.account?.isConnected == true }
            .map { it.plan.vendor }

    /** One seat: a plan beside the account filed under its vendor. */
    data class Row(val plan: MeetPlan, val account: CodingAccountRow?)

    /** The line of the most recent proof whose proposal normalizes to [vendor], or null. */
    fun proof(
        proofs: List<MeetProof>,
        vendor: String,
    ): String? = proofs.lastOrNull { vendor(it.proposal) == vendor }?.line

    /** The line of the most recent proof with no recognizable vendor, or null. */
    fun loose(proofs: List<MeetProof>): String? = proofs.lastOrNull { vendor(it.proposal) == null }?.line
}
