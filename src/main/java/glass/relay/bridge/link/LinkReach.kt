package glass.relay.bridge.link

/**
 * The LINK's single shared notion of reach, derived from [RelaydLink.State]
 * changes.
 */
enum class LinkReach {

    /** The LINK has been attached but the wire has not opened yet — the box is NOT KNOWN down. */
    Opening,

    /** The wire is open. */
    Open,

    /** The box cannot be reached — the LINK is between connections, or closed. */
    Unreachable;

    /** What [state] makes of the wire. */
    fun then(state: RelaydLink.State): LinkReach = when (state) {
        // Only Open clears Unreachable. Connecting or Idle after an outage stays Unreachable, so a
        // new attempt does not look like a first open.
        RelaydLink.State.Open -> Open
        // Retrying is still down.
        RelaydLink.State.Reconnecting, RelaydLink.State.Closed -> Unreachable
        // Not yet open: still opening, unless already unreachable.
        RelaydLink.State.Connecting, RelaydLink.State.Idle -> if (this == Unreachable) Unreachable else Opening
    }

    companion object {
        /** No box known. */
        val NO_BOX: LinkReach = Unreachable

        /** The reach to show at the moment the LINK is attached. */
        val ATTACHED: LinkReach = Opening
    }
}
