package glass.relay.bridge.jobs

/** What the operator can see about a note they sent: queued, delivered, or a [Fault] carrying
 *  the line to show. */
sealed class JobNote {
    /**
     * Lets callers spot a failed send without matching on Fault.
     */
    val isFault: Boolean
        get() = this is Fault

    /** The note was queued. */
    data object Queued : JobNote()
    /** The note was delivered. */
    data object Delivered : JobNote()
    /** The send failed; [line] is what to show for it. */
    data class Fault(val line: SessionLine) : JobNote()
}
