package glass.relay.bridge.work

/**
 * The proposal typing window: open or closed, and whether focus was taken.
 * Once focus is taken, losing it closes the window.
 */
data class ProposalTyping(
    /** The window is open. */
    val on: Boolean = false,
    /** Focus was taken; losing it is the only end left besides [stop]. */
    val heldFocus: Boolean = false,
) {
    /** Open the window. */
    fun start() = ProposalTyping(on = true)

    /** Focus moved. Gaining it holds the window open; losing it after
     *  it was held closes it. A closed window ignores focus. */
    fun focus(focused: Boolean): ProposalTyping = when {
        !on -> this
        focused -> copy(heldFocus = true)
        // Losing held focus closes the window; focus lost before it was ever gained leaves it
        // open.
        heldFocus -> ProposalTyping()
        else -> this
    }

    /** Close the window. */
    fun stop() = ProposalTyping()
}
