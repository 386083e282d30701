package glass.relay.bridge.meet

// The Time Back moment's client state: a pure fold of acts — taps, set-ups, proofs, moves on and
// connections told — from which each opportunity's phase and the viewer's current one are read.

data class TimeBackMoment(
    // Opportunities the user has tapped, and those actually set up (`chose`); setting one up
    // also counts as tapping it.
    val tapped: List<String> = emptyList(),
    val chose: List<String> = emptyList(),
    // When each promise was set up, if the clock was known. A set-up promise that has waited
    // LOOKING_LONG_MS reads as LookingLong; with no time recorded it stays Looking.
    val choseAtMs: Map<String, Long> = emptyMap(),
    // Which opportunities the user has moved on from; `current` never lands on them again.
    val moved: List<String> = emptyList(),
    // The proof lines placed under each opportunity, in the order they arrived.
    val proofs: Map<String, List<String>> = emptyMap(),
    // Which proposals have already had their connection surfaced.
    val told: List<String> = emptyList(),
) {
    sealed class Phase {
        data object Offered : Phase()
        data class Connecting(val proposal: MeetProposal) : Phase()

        // Automated, with no proof and no pending connection.
        data object On : Phase()

        // Set up, but nothing has turned up yet.
        data object Looking : Phase()

        // Set up and waiting for at least LOOKING_LONG_MS with nothing turned up.
        data object LookingLong : Phase()

        // One proof has landed.
        data class Shown(val result: String) : Phase()

        // Two or more proofs have landed.
        data class Kept(val result: String?, val kept: String, val on: Boolean) : Phase()
    }

    // What this opportunity is showing right now. Placed proofs take precedence over a pending
    // connection, which in turn takes precedence over the automation mode and the set-up state.
    fun phase(row: MeetOpportunity, need: MeetNeed?, nowMs: Long? = null): Phase {
        // An opportunity with no entry reads as having no proofs.
        val proof = proofs[row.id].orEmpty()
        return when {
            // From a third proof on, the third line is the result and the second stays kept; lines
            // past the third never show. With [a, b, c, d] this gives Kept(c, b).
            proof.size >= 3 -> Phase.Kept(proof[2], proof[1], row.automated)
            proof.size == 2 -> Phase.Kept(proof[0], proof[1], row.automated)
            proof.size == 1 -> Phase.Shown(proof[0])
            // connecting is pure, so the second call returns the same proposal as the first.
            connecting(row, need) != null -> Phase.Connecting(connecting(row, need)!!)
            row.automated -> Phase.On
            // A set-up promise is Looking, or LookingLong once it has waited long enough; the
            // length only counts when both the set-up time and the current time are known.
            chose.contains(row.id) -> {
                val armedAt = choseAtMs[row.id]
                // For example, set up at 1_000 and read at 21_000 gives 20_000, which is
                // LookingLong. A clock earlier than the set-up time gives a negative wait and
                // stays Looking.
                if (nowMs != null && armedAt != null && nowMs - armedAt >= LOOKING_LONG_MS) Phase.LookingLong
                else Phase.Looking
            }
            else -> Phase.Offered
        }
    }

    // The proposal this opportunity still needs surfaced: a Time Back connect need aimed at this
    // row, until its proposal has been told.
    fun connecting(row: MeetOpportunity, need: MeetNeed?): MeetProposal? =
        if (need != null && need.kind == MeetNeed.Kind.Connect &&
            need.chapter == MeetChapter.TIMEBACK && need.opportunity == row.id
        ) need.proposal?.takeIf { it.id !in told } else null

    // The opportunity the viewer should be on, among those not yet moved on from. In order: one
    // with a pending connection; one with exactly one proof; one tapped, still without proofs and
    // not automated; one with two or more proofs; and finally any that isn't automated-and-untapped.
    fun current(rows: List<MeetOpportunity>, need: MeetNeed?): MeetOpportunity? {
        val left = rows.filter { it.id !in moved }
        // First match wins at each step. Earlier rows beat later ones within a step. Rows that are
        // automated and untapped are never landed on.
        return left.firstOrNull { connecting(it, need) != null }
            ?: left.firstOrNull { proofs[it.id]?.size == 1 }
            ?: left.firstOrNull { it.id in tapped && proofs[it.id] == null && !it.automated }
            ?: left.firstOrNull { (proofs[it.id]?.size ?: 0) >= 2 }
            ?: left.firstOrNull { !it.automated || it.id in tapped }
    }

    // Whether moving on from `after` still leaves an opportunity to land on.
    fun hasNext(after: MeetOpportunity, rows: List<MeetOpportunity>, need: MeetNeed?): Boolean =
        movedOn(after).current(rows, need) != null

    // Achieved once any opportunity is automated or anything has been set up.
    fun achieved(rows: List<MeetOpportunity>): Boolean =
        rows.any { it.automated } || chose.isNotEmpty()

    // Sets a promise up, which also marks it tapped.
    fun setUp(id: String, atMs: Long? = null): TimeBackMoment {
        // Setting up again keeps the first recorded time. If the first set-up had no time, a later
        // time is never recorded.
        val afterChose = if (id in chose) this else copy(
            chose = chose + id,
            // The set-up time is only recorded when the caller knows it.
            choseAtMs = if (atMs != null) choseAtMs + (id to atMs) else choseAtMs,
        )
        return if (id in afterChose.tapped) afterChose else afterChose.copy(tapped = afterChose.tapped + id)
    }

    // A Time Back connect need marks the opportunity it names as tapped.
    fun asked(need: MeetNeed): TimeBackMoment {
        // Held in a local so the null check below narrows it.
        val opportunity = need.opportunity
        return if (need.kind == MeetNeed.Kind.Connect &&
            need.chapter == MeetChapter.TIMEBACK && opportunity != null &&
            opportunity !in tapped
        ) copy(tapped = tapped + opportunity)
        else this
    }

    // Files a Time Back proof line under the proposal it names or, when it names none, under the
    // first tapped opportunity with fewer than two proofs. A line equal to the newest one already
    // filed there is ignored.
    fun place(proof: MeetProof): TimeBackMoment {
        if (proof.chapter != MeetChapter.TIMEBACK) return this
        // A named proposal id is used as the key as it stands, with no two-proof limit. Without
        // one, the line goes to the earliest tapped entry holding fewer than two proofs. If no
        // entry qualifies, the line is dropped.
        val former = proof.proposal
            ?: tapped.firstOrNull { (proofs[it]?.size ?: 0) < 2 }
            ?: return this
        val shown = proofs[former] ?: emptyList()
        // Only the newest line is compared, so [a, b] followed by a becomes [a, b, a].
        return if (shown.lastOrNull() == proof.line) this
        else copy(proofs = proofs + (former to shown + proof.line))
    }

    // A connection is told only once.
    fun tells(proposal: String): Boolean = proposal !in told
    /**
     * Telling the same proposal twice leaves the moment unchanged.
     */
    fun connected(proposal: String): TimeBackMoment =
        if (proposal in told) this else copy(told = told + proposal)

    // Records moving on from an opportunity, so `current` no longer returns to it.
    fun movedOn(from: MeetOpportunity): TimeBackMoment =
        if (from.id in moved) this else copy(moved = moved + from.id)

    // The moment after moving on, and whether nothing is left to land on.
    data class Moved(val moment: TimeBackMoment, val over: Boolean)

    // Moves on from `from` and reports whether that ended the chapter.
    fun moveOn(from: MeetOpportunity, rows: List<MeetOpportunity>, need: MeetNeed?): Moved {
        // This uses the same test as hasNext, so over is true exactly when hasNext would be false.
        val moved = movedOn(from)
        return Moved(moved, moved.current(rows, need) == null)
    }

    companion object {
        // How long a set-up promise may wait with nothing turned up before it reads as LookingLong.
        const val LOOKING_LONG_MS = 20_000L
    }
}
