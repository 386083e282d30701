package glass.relay.bridge.conversation

/**
 * A quiz on a card: an optional title and its questions.
 */
data class CardQuiz(
    val title: String?,
    val questions: List<QuizQuestion>,
)
