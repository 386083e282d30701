package glass.relay.bridge.conversation

/** How many answers were right, out of how many. */
data class QuizScore(val right: Int, val of: Int)
