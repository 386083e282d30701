package glass.relay.bridge.work

/** A plain failure from the link. */
sealed class WorkLinkFailure {
    /** The satellite refused and said why. */
    data class Refused(val message: String) : WorkLinkFailure()
    /**
     * The call got no answer in time. Unlike Refused, it carries no reason.
     */
    data object Timeout : WorkLinkFailure()
    /** No connection, or the socket died mid-call. */
    data object Closed : WorkLinkFailure()
}
