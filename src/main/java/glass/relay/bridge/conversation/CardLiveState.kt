package glass.relay.bridge.conversation

import java.util.Locale

/** The step on screen, clamped to the card's steps. */
internal fun CardSteps.current(s: LiveBlockState): Int = s.page.coerceIn(0, steps.size - 1)

/**
 * One-based for display: page 0 of 3 steps gives 1 of 3. current needs at least one step, because
 * coerceIn(0, -1) throws.
 */
internal fun CardSteps.position(s: LiveBlockState): LivePlace = LivePlace(current(s) + 1, steps.size)

internal fun CardSteps.canGoBack(s: LiveBlockState): Boolean = current(s) > 0

internal fun CardSteps.isLast(s: LiveBlockState): Boolean = current(s) == steps.size - 1

internal fun CardSteps.moved(s: LiveBlockState, direction: Int): LiveBlockState =
    s.copy(page = (current(s) + direction).coerceIn(0, steps.size - 1))

/** Back to step one; the rest of the state is left standing. */
internal fun CardSteps.restarted(s: LiveBlockState): LiveBlockState =
    s.copy(page = 0)

// Quiz panel. Every index is bounds-checked so stored state never indexes out of range.

/** The question on screen, clamped to the card's questions. */
internal fun CardQuiz.current(s: LiveBlockState): Int = s.page.coerceIn(0, questions.size - 1)

/**
 * With a single question no position is shown.
 */
internal fun CardQuiz.position(s: LiveBlockState): LivePlace? =
    if (questions.size > 1) LivePlace(current(s) + 1, questions.size) else null

/**
 * A stored pick outside the question's choices reads as unanswered, as does a question index out
 * of range.
 */
internal fun CardQuiz.picked(q: Int, s: LiveBlockState): Int? =
    if (q in questions.indices) s.picks[q]?.takeIf { it in questions[q].choices.indices } else null

/** Answer the question on screen; an already answered question or a choice
 *  outside its choices leaves the state unchanged. */
internal fun CardQuiz.answering(choice: Int, s: LiveBlockState): LiveBlockState {
    val q = current(s)
    // The first valid answer is final. Later taps on an answered question are ignored.
    if (picked(q, s) != null) return s
    if (choice !in questions[q].choices.indices) return s
    return s.copy(picks = s.picks + (q to choice))
}

/** True / false once question [q] is answered with a valid pick; null otherwise. */
internal fun CardQuiz.isRight(q: Int, s: LiveBlockState): Boolean? =
    picked(q, s)?.let { it == questions[q].answer }

/** The verdict on question [q]: null while unanswered, else right or not
 *  quite with the right choice's text. */
internal fun CardQuiz.verdict(q: Int, s: LiveBlockState): QuizVerdict? = when (isRight(q, s)) {
    null -> null
    true -> QuizVerdict.Right
    false -> QuizVerdict.NotQuite(questions[q].choices[questions[q].answer])
}

/** How one of question [question]'s choice rows is drawn: open until answered,
 *  then the right choice, the wrong pick, or any other row. */
internal fun CardQuiz.mark(question: Int, choice: Int, s: LiveBlockState): QuizMark {
    // The order of branches matters. A pick equal to the answer is drawn Right, not Wrong.
    val pick = picked(question, s) ?: return QuizMark.Open
    return when (choice) {
        questions[question].answer -> QuizMark.Right
        pick -> QuizMark.Wrong
        else -> QuizMark.Other
    }
}

internal fun CardQuiz.hasNext(s: LiveBlockState): Boolean = current(s) < questions.size - 1

/**
 * On the last question this stays put instead of running past the end.
 */
internal fun CardQuiz.next(s: LiveBlockState): LiveBlockState =
    s.copy(page = minOf(current(s) + 1, questions.size - 1))

internal fun CardQuiz.score(s: LiveBlockState): Int = questions.indices.count { isRight(it, s) == true }

/**
 * With no questions, all() is true, so result is 0 of 0.
 */
internal fun CardQuiz.isFinished(s: LiveBlockState): Boolean =
    questions.indices.all { picked(it, s) != null }

/** The score, null until every question is answered. */
internal fun CardQuiz.result(s: LiveBlockState): QuizScore? =
    if (isFinished(s)) QuizScore(score(s), questions.size) else null

/** Every answer gone, back to question one. */
internal fun CardQuiz.restarted(s: LiveBlockState): LiveBlockState =
    s.copy(page = 0, picks = emptyMap())

// Checklist panel: a stored tick wins over the task's own value. Every index
// is bounds-checked.

internal fun CardChecklist.isDone(i: Int, s: LiveBlockState): Boolean =
    if (i in tasks.indices) s.ticks[i] ?: tasks[i].done else false

/** Turning a task back to the card's own value drops its tick. */
internal fun CardChecklist.toggled(i: Int, s: LiveBlockState): LiveBlockState {
    if (i !in tasks.indices) return s
    val done = !isDone(i, s)
    // Ticks hold only differences from the card. For a task with done = false, ticking stores i →
    // true, and unticking removes the entry rather than storing false.
    val ticks = if (done == s.let { tasks[i].done }) s.ticks - i else s.ticks + (i to done)
    return s.copy(ticks = ticks)
}

internal fun CardChecklist.doneCount(s: LiveBlockState): Int = tasks.indices.count { isDone(it, s) }

/** The card's first tool block and its index, or null when it has none. */
internal val Card.tool: Pair<Int, CardTool>? get() = blocks.withIndex().firstNotNullOfOrNull { (i, b) ->
    (b as? Card.Block.Tool)?.let { i to it.tool }
}

/**
 * The text the [button] sends: filled from the tool's evaluated inputs when
 * the card has a tool, as written otherwise, or null when the button sends
 * nothing.
 */
internal fun Card.sentWords(
    button: Card.Button,
    memory: LiveMemory,
    locale: Locale = Locale.getDefault(),
): String? {
    val sends = button.sends
    // An empty sends string counts as sending nothing.
    if (sends.isNullOrEmpty()) return null
    // Without a tool block, the text is sent as written.
    val (i, tool) = tool ?: return sends
    // Inputs are looked up by the card's id, its rev and the tool block's index.
    val result = tool.evaluate(memory[LiveMemory.key(id, rev, i)].values)
    return tool.fill(sends, result, locale)
}

/** Every button in the card's button blocks that does not answer. */
internal val Card.opensButtons: List<Card.Button> get() =
    blocks.flatMap { block -> (block as? Card.Block.Buttons)?.buttons?.filter { !it.answers } ?: emptyList() }
