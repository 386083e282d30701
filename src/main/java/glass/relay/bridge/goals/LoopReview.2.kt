package glass.relay.bridge.goals

/**
 * The review, when the loop is both available and enabled.
 */
val LoopState.latestReview: LoopReview? get() = if (available && enabled) review else null

/**
 * The review, if it covers the week asked for. When the date asked for
 * cannot be read, any review there is is handed back.
 */
fun LoopState.review(askedFor: String?): LoopReview? {
    // Unlike latestReview, this does not check enabled, so a disabled loop still hands back its
    // review.
    val review = review ?: return null
    if (!available) return null
    // An unreadable or missing date matches any week.
    val week = LoopDate.normalised(askedFor) ?: return review
    // An exact string match, so week.from must already be in the normalised form.
    return if (review.week.from == week) review else null
}

/**
 * The answer that was given, or else the answer the reviewer filed. A
 * proposal that an experiment was started from counts as accepted.
 */
fun LoopState.decision(on: LoopReview.Proposal): LoopCardDecision? {
    val review = review ?: return null
    val id = on.id ?: return null

    // Order matters: an answer given here wins over the reviewer's filed decision, which wins over
    // a linked experiment.
    review.answered[id]?.let { return it }
    on.decision?.let { return it }

    // Only an experiment whose sourceRef is exactly "<week start>/<proposal id>" counts, so the
    // same id from another week's review does not.
    return experiments.firstNotNullOfOrNull { experiment ->
        val filed = experiment.source == "review" && experiment.sourceRef == "${review.week.from}/$id"
        if (filed) LoopCardDecision.Accepted else null
    }
}

/**
 * Whether the question asked of a proposal is still to be put.
 */
fun LoopState.offersAnswers(on: LoopReview.Proposal): Boolean =
    available && enabled && on.id != null && decision(on) == null

/**
 * The state the person set for a verdict's experiment, when it was the
 * person who decided it.
 */
fun LoopState.personsWord(on: LoopReview.Verdict): LoopExperimentState? {
    if (!available) return null
    val id = on.experiment ?: return null
    val review = review ?: return null
    val standing = review.standings?.get(id) ?: return null

    // An Unknown state counts as no word from the person.
    return standing.state.takeIf { standing.decidedBy == "person" && it != LoopExperimentState.Unknown }
}

/**
 * The decisions a verdict may offer the person: all of them when no
 * standings are known, none once the person has decided, and otherwise
 * only while the experiment is still in the state the verdict leaves.
 */
fun LoopState.overrides(on: LoopReview.Verdict): List<LoopExperimentDecision> {
    if (!available || !enabled) return emptyList()
    val review = review ?: return emptyList()
    val id = on.experiment ?: return emptyList()

    // The answer came from the person, and the question is not repeated
    // for them.
    val standings = review.standings ?: return on.overrides
    // Once standings are known, an experiment missing from them is offered nothing.
    val standing = standings[id] ?: return emptyList()
    if (standing.decidedBy == "person") return emptyList()

    // A verdict that leaves no state offers nothing.
    val leaves = on.verdict?.leaves
    return if (leaves != null && standing.state == leaves) on.overrides else emptyList()
}

/**
 * A proposal may be taken or refused. Null when the week cannot be read
 * or the proposal is blank.
 */
fun LoopWire.decideProposal(week: String, proposal: String, accepted: Boolean): LoopCommand? {
    // The trimmed id is what gets sent.
    val id = proposal.trim()
    val weekISO = LoopDate.normalised(week)
    if (id.isEmpty() || weekISO == null) return null

    return LoopCommand("proposal.decide", mapOf(
        "week" to weekISO,
        "proposal" to id,
        "decision" to if (accepted) "accepted" else "refused",
    ))
}

/**
 * Closes an experiment with a decision and an optional reason. Null
 * when the id is blank; a blank reason is left out.
 */
fun LoopWire.decideExperiment(
    id: String,
    decision: LoopExperimentDecision,
    reason: String? = null,
): LoopCommand? {
    // The trimmed id is what gets sent.
    val subject = id.trim()
    if (subject.isEmpty()) return null

    // The map is mutable only so the reason can be added.
    return LoopCommand("experiment.decide", mutableMapOf(
        "id" to subject,
        "decision" to decision.wire,
    ).apply {
        // The trimmed reason is sent.
        reason?.trim()?.takeIf { it.isNotEmpty() }?.let { put("reason", it) }
    })
}
