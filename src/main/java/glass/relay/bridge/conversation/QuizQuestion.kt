/*
 * Holds one quiz question with its choices, an integer answer and optional why text.
 */
package glass.relay.bridge.conversation

data class QuizQuestion(
    val question: String,
    val choices: List<String>,
    val answer: Int,
    val why: String?,
)
