package glass.relay.bridge.goals

// ---------------------------------------------------------------------------
// The Top sheet's presentation rules and reorder gestures: logic only, kept
// off the screen so it is testable.
// ---------------------------------------------------------------------------

/** How many runner-ups `more` lists. */
val LoopScores.moreCount: Int get() = more.size

/** `true` when there are runner-ups and at least one ranked bottleneck says
 *  why it holds its place. */
val LoopScores.explainsOrder: Boolean
    get() = more.isNotEmpty() && ranked.any { it.whyRank != null }

/** The pace lines belonging to the top bottleneck's goal. */
val LoopScores.paceForTop: List<LoopPace>
    get() {
        val goal = bottleneck?.goalID ?: return emptyList()
        return pace.filter { it.goalID == goal }
    }

/** Whether the top bottleneck has anything to explain: a chain, evidence, or
 *  pace lines belonging to its goal. */
val LoopScores.explainsTop: Boolean
    get() {
        val top = bottleneck ?: return false
        return top.chain != null || top.evidence.isNotEmpty() || paceForTop.isNotEmpty()
    }

/** The title opens a menu when the top explains itself or there are
 *  runner-ups. */
val LoopScores.titleOpensMenu: Boolean get() = explainsTop || moreCount > 0

/** A dragged runner-up order.
 *
 *  [drawn] is the order currently on screen; null uses `more`'s own titles.
 *  Returns the new full order (top first), or null when nothing moves, there
 *  is no top bottleneck, or an index is out of range. */
fun LoopScores.reordered(
    moving: Set<Int>,
    to: Int,
    drawn: List<String>? = null,
): List<String>? {
    val runnerUps = drawn ?: more.map { it.title }
    val top = bottleneck ?: return null
    if (runnerUps.isEmpty()) return null
    // Every moved index and the target must lie within the drawn order.
    if (moving.any { it !in runnerUps.indices }) return null
    // The target may equal the size, meaning a drop after the last card.
    if (to !in 0..runnerUps.size) return null
    val runnerUpsAfter = runnerUps.toMutableList()
    // The moved cards keep their on-screen order, whatever order they were picked in.
    val cards = moving.sorted().map { runnerUps[it] }
    // Shifts the target down by each moved card above it. With [A,B,C,D], moving {0} to 3 gives
    // insertAt 2, so A lands between C and D.
    val insertAt = to - moving.count { it < to }
    // Removing from the highest index down keeps the lower indices valid.
    for (index in moving.sortedDescending()) runnerUpsAfter.removeAt(index)
    runnerUpsAfter.addAll(insertAt, cards)
    // No move: the drop landed where the cards already were.
    return if (runnerUpsAfter == runnerUps) null else listOf(top.title) + runnerUpsAfter
}

/** The reorder to send, or null when the scores carry no date or nothing
 *  moves. */
fun LoopScores.reorderCommand(
    moving: Set<Int>,
    to: Int,
    drawn: List<String>? = null,
): LoopCommand? {
    // Without a scored date, no order is computed at all.
    val scoredDate = date ?: return null
    val order = reordered(moving, to, drawn) ?: return null
    return LoopWire.reorderBottlenecks(scoredDate, order)
}

/** The runner-ups in on-screen order: each dragged title (after the top)
 *  matched to the first runner-up with that title. When the match is
 *  incomplete or titles repeat, `more`'s own order is the fallback. */
fun LoopScores.moreDrawn(dragged: List<String>?): List<LoopBottleneck> {
    dragged ?: return more
    // Only the first runner-up with each title can be matched. A repeated title therefore leaves
    // onScreen short, and the fallback is used.
    val byTitle = more.distinctBy { it.title }.associateBy { it.title }
    // Skips the top bottleneck's title, which reordered always puts first.
    val onScreen = dragged.drop(1).mapNotNull { byTitle[it] }
    // The set-size check rejects a dragged list that names one title twice.
    return if (onScreen.size == more.size && onScreen.map { it.title }.toSet().size == more.size) {
        onScreen
    } else {
        more
    }
}

/** The scores shown so far today: progress and energy, plus courage when
 *  either the scores or `soFar` carry courage. */
val LoopScores.soFarNames: List<LoopScoreName>
    get() = if (courage != null || soFar?.courage != null) {
        listOf(LoopScoreName.Progress, LoopScoreName.Energy, LoopScoreName.Courage)
    } else {
        listOf(LoopScoreName.Progress, LoopScoreName.Energy)
    }

/** The figure of one running score from `soFar`. */
fun LoopScores.soFarFigure(name: LoopScoreName): LoopScores.Figure = LoopScores.figure(soFar?.score(name))

/** The parts shown for today so far: each score's usual delta when known,
 *  otherwise its own figure, and a dash when it has no value. Empty without
 *  `soFar`. */
val LoopScores.soFarParts: List<LoopTodayPart>
    get() = if (soFar == null) {
        emptyList()
    } else {
        soFarNames.map { name ->
            val figure = soFarFigure(name)
            // A score with no value shows a dash even if its usual delta is known.
            if (figure !is LoopScores.Figure.Value) return@map LoopTodayPart(name, "—")
            LoopTodayPart(name, soFarUsual(name)?.deltaFigure ?: figure.text)
        }
    }
