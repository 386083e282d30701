package glass.relay.bridge.box

/**
 * The phone's pairing, set against the signed-in account's fresh box record, as decided in
 * [BoxClaim.check].
 *
 * * [Keep] — the paired box stays; [recordFor] names the account it is kept for.
 * * [Release] — the pairing was made for a different account and drops.
 * * [SwitchTo] — the account's box is a different one than the paired box: [SwitchTo.record].
 * * [Later] — the directory gave no answer worth trusting; check again later.
 */
sealed class BoxAccountCheck {
    /**
     * recordFor is always the account passed to BoxClaim.check, never the pairedFor value it was
     * given.
     */
    data class Keep(val recordFor: String) : BoxAccountCheck()
    data object Release : BoxAccountCheck()
    data class SwitchTo(val record: BoxRecord) : BoxAccountCheck()
    data object Later : BoxAccountCheck()
}
