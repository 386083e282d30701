/*
 * A quiz verdict is either the Right singleton or NotQuite, which carries an answer string.
 */
package glass.relay.bridge.conversation

sealed class QuizVerdict {
    data object Right : QuizVerdict()

    data class NotQuite(val answer: String) : QuizVerdict()
}
