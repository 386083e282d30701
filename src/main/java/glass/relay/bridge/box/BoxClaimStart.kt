/*
 * Models the five possible results of starting a box claim, so callers can handle them
 * exhaustively with `when`.
 */
package glass.relay.bridge.box

sealed class BoxClaimStart {
    data object SignInFirst : BoxClaimStart()
    data class Confirm(val account: String) : BoxClaimStart()
    /**
     * Only this case and Confirm carry data; this one holds a BoxPairing.
     */
    data class RepairFirst(val pairing: BoxPairing) : BoxClaimStart()
    data object AlreadyPaired : BoxClaimStart()
    data object Claim : BoxClaimStart()
}
