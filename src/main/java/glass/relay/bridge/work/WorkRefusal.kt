package glass.relay.bridge.work

/**
 * Why a work request was refused — a closed set of reasons.
 */
sealed class WorkRefusal {
    /** The request could not be sent. */
    data object CouldNotSend : WorkRefusal()

    /** The request conflicted with existing work. */
    data object Conflict : WorkRefusal()

    /** The refusal came with a message. */
    data class Said(val text: String) : WorkRefusal()
}
