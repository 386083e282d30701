package glass.relay.bridge.yourai

import glass.relay.bridge.link.RelaydLink

/**
 * What the box connection shows: the link state, whether it is offline for
 * a stated reason, and whether that reason is a disconnect by the owner.
 */
data class BoxLinkStatus(
    val state: RelaydLink.State = RelaydLink.State.Idle,
    /** The link is off and there is a reason. */
    val offline: Boolean = false,
    /** The owner disconnected this phone. */
    val disconnected: Boolean = false,
) {
    /** Opening clears the offline flag; other states keep both flags. */
    fun onState(next: RelaydLink.State): BoxLinkStatus =
        if (next == RelaydLink.State.Open) {
            // The status is built afresh so offline goes false while disconnected is kept; only a
            // heard box or a frame clears it.
            BoxLinkStatus(next, false, disconnected)
        } else {
            copy(state = next)
        }

    /** A close with a reason marks the link offline; only a disconnect reason sets [disconnected]. */
    fun onClosed(code: Int, reason: String): BoxLinkStatus = when {
        // A disconnect close sets both flags at once.
        BoxLinkHealth.meansDisconnected(code, reason) -> copy(offline = true, disconnected = true)
        // A close with no reason leaves everything as is, including the link state.
        reason.isBlank() -> this
        else -> copy(offline = true)
    }

    /** The box answered, so a disconnect no longer holds. */
    fun onHeard(): BoxLinkStatus =
        if (disconnected) copy(disconnected = false) else this

    /** A frame arrived: either a disconnect notice or proof the box is answering. */
    fun onFrame(type: String): BoxLinkStatus =
        if (BoxLinkHealth.saysDisconnected(type)) copy(offline = true, disconnected = true) else onHeard()

    /**
     * A blank message changes nothing. Any other message marks the link offline but never
     * disconnected.
     */
    fun onError(message: String): BoxLinkStatus =
        if (message.isBlank()) this else copy(offline = true)
}
