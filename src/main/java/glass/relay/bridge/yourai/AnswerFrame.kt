package glass.relay.bridge.yourai

/** Frame types for the answer mode. */
object AnswerFrame {
    /**
     * Only frames of this type are decoded into an AnswerState.
     */
    const val STATE = "answer.state"
    const val SET = "answer.set"
}
