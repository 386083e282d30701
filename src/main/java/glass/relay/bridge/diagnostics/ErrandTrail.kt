package glass.relay.bridge.diagnostics

import glass.relay.bridge.accounts.AccountsErrand

/**
 * Writes the "accounts.connect" trail from AccountsErrand transitions: begin when a
 * connect errand starts waiting, end at its outcome.
 */
class ErrandTrail(private val trail: ConnectTrail = ConnectTrail.shared) {

    fun changed(old: AccountsErrand?, errand: AccountsErrand?) {
        val wasConnecting = old?.act is AccountsErrand.Act.AppConnect
        val nowConnecting = errand?.act as? AccountsErrand.Act.AppConnect
        // A connect errand dropped or replaced before an outcome ends as cancelled.
        if (wasConnecting && (errand == null || nowConnecting == null || errand.envelope != old?.envelope)) {
            trail.end(KEY, AppEventOutcome.Cancelled)
        }
        // A trail begins only for a new or changed connect errand that is waiting. The return
        // stops that same change from also being judged by its state.
        if (nowConnecting != null && errand != null && (old == null || old.act != errand.act || old.envelope != errand.envelope)) {
            if (errand?.state == AccountsErrand.State.Waiting) {
                trail.begin(KEY, nowConnecting.toolkit)
                return
            }
        }
        // A connect errand that stays the same is judged by its state.
        if (nowConnecting == null || errand == null) return
        when (errand.state) {
            // While it still waits on sign-in, a Done errand leaves the trail open.
            AccountsErrand.State.Done -> if (!errand.waitsOnSignIn) trail.end(KEY, AppEventOutcome.Ok)
            is AccountsErrand.State.Refused ->
                if (errand.timedOut) {
                    // A timed-out refusal is reported as stalled, ends as a timeout and shows an error.
                    trail.stalled(KEY)
                    trail.end(KEY, AppEventOutcome.Timeout)
                    Shown.error("connect.no_answer")
                } else {
                    trail.end(KEY, AppEventOutcome.Failed)
                }
            AccountsErrand.State.Waiting -> Unit
        }
    }

    companion object {
        const val KEY = "accounts.connect"
        val shared = ErrandTrail()
    }
}
