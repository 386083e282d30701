/*
 * Declares four quiz marks, Open, Right, Wrong and Other, as one enum.
 */
package glass.relay.bridge.conversation

enum class QuizMark { Open, Right, Wrong, Other }
