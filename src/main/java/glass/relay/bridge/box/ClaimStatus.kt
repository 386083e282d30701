package glass.relay.bridge.box

/** What the UI has to show about a claim. */
sealed class ClaimStatus {
    /** Nothing to do. */
    data object Idle : ClaimStatus()

    /** Looking. */
    data object Looking : ClaimStatus()

    /** A box is being asked. Not a failure. */
    data object Asking : ClaimStatus()

    /** The claim failed for [resourceName]. */
    data class Failed(val resourceName: String) : ClaimStatus()

    /** The claim is not yet possible for [resourceName]. */
    data class NotYet(val resourceName: String) : ClaimStatus()

    /** The claim succeeded. */
    data object Claimed : ClaimStatus()

    /** Whether this should get a non-success tone; true only for [Failed]. */
    val isFault: Boolean get() = this is Failed
}
