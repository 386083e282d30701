package glass.relay.bridge.box

import glass.relay.bridge.account.AccountState
import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * The box claim as decision plus wire shape: what a pairing trigger does first, how a fresh
 * directory lookup bears on the current pairing, and how the box's reply to a claim reads.
 */
object BoxClaim {

    /** The waits between retries of an unanswered claim, in order. */
    val retrySchedule: List<Long> = listOf(5, 10, 10, 15, 15, 30, 30, 45)

    /** The message type of a claim request. */
    const val REQUEST = "pairing.request"

    /** The message type of the box's answer to a claim request. */
    const val ANSWER = "pairing.token"

    /**
     * What a pairing trigger does first, decided from the [pairing] on hand, the [account] state
     * and the account the pairing was made for ([pairedFor]).
     *
     * A broken pairing without an account has to be repaired first; otherwise a signed-in account
     * claims, and a signed-out one signs in first.
     */
    fun start(pairing: BoxPairing, account: AccountState, pairedFor: String?): BoxClaimStart =
        when (pairing) {
            // A pairing made for someone other than the signed-in account asks before claiming
            // over it; without a signed-in user there is nobody to ask for.
            BoxPairing.Paired -> {
                // A null pairedFor differs from any signed-in userId, so a pairing with no
                // recorded account also asks to confirm.
                val userId = account.session?.userId
                if (!userId.isNullOrEmpty() && pairedFor != userId) {
                    BoxClaimStart.Confirm(userId)
                } else {
                    // Also reached when no user is signed in, or the session's userId is empty.
                    BoxClaimStart.AlreadyPaired
                }
            }
            is BoxPairing.Broken ->
                if (!account.hasAccount) BoxClaimStart.RepairFirst(pairing) else BoxClaimStart.Claim
            // Unlike a broken pairing, an unpaired phone has nothing to repair and only needs an
            // account.
            BoxPairing.Unpaired -> if (account.hasAccount) BoxClaimStart.Claim else BoxClaimStart.SignInFirst
        }

    /** Whether a directory record found for [foundFor] belongs to the [signedIn] account. */
    fun accountHasBox(foundFor: String?, signedIn: String?): Boolean =
        !foundFor.isNullOrEmpty() && foundFor == signedIn

    /**
     * The phone's pairing against a fresh directory [lookup] under [account]: settle one answer
     * worth acting on, or leave everything as it is.
     *
     *  * A found record that names the paired box keeps it; any other found record switches to it.
     *  * A refusal speaks for the account only when it says there is no box yet or it is not
     *    ready: then a pairing made for a different account is released, and otherwise kept.
     *  * Any other refusal is no evidence, and the check waits.
     */
    fun check(
        pairedBox: String?,
        pairedFor: String?,
        account: String,
        lookup: BoxLookup,
    ): BoxAccountCheck =
        when (lookup) {
            is BoxLookup.Found ->
                if (lookup.record.boxId == pairedBox) {
                    // The pairing is kept even when pairedFor names another account, because the
                    // found record names this very box.
                    BoxAccountCheck.Keep(account)
                } else {
                    // This also applies when nothing is paired (pairedBox is null), since any
                    // found record then differs.
                    BoxAccountCheck.SwitchTo(lookup.record)
                }
            is BoxLookup.Refused -> when (lookup.fault) {
                // The faults that say something about the account itself.
                BoxDirectoryFault.NoBoxYet, BoxDirectoryFault.NotReady -> when {
                    // A pairing with no recorded account is treated as made for this one.
                    pairedFor.isNullOrEmpty() || pairedFor == account -> BoxAccountCheck.Keep(account)
                    else -> BoxAccountCheck.Release
                }
                // Everything else is not evidence either way.
                else -> BoxAccountCheck.Later
            }
        }

    /**
     * Reads the box's reply against the request [asked] that was sent to [dialled], and decides.
     *
     *  * An error counts only when its `re` names our request; an `unknown_type` error means the
     *    box does not know the claim request.
     *  * An answer must name the dialled box and carry a token.
     *
     * A reply that is neither the answer nor a refusal of ours is no verdict at all: `null`.
     */
    fun of(dialled: BoxRecord, asked: String, answered: RelayEnvelope): BoxClaimOutcome? {
        // A missing payload reads as an empty object, so the field checks below fail and nothing
        // throws.
        val body = answered.payloadObject() ?: JSONObject()
        if (answered.type == "error") {
            // An error about some other request is not ours to act on, and gives no verdict.
            if (body.optString("re", "") != asked) return null
            return when (body.optString("code", "")) {
                "unknown_type" -> BoxClaimOutcome.Refused(BoxClaimFault.TooOld)
                else -> {
                    // The box's own words pass through as they arrived; a refusal without any is
                    // unreadable.
                    val said = body.optString("message", "")
                    BoxClaimOutcome.Refused(
                        if (said.isEmpty()) BoxClaimFault.Unreadable else BoxClaimFault.Refused(said)
                    )
                }
            }
        }
        // Errors were handled above, so any other type is unrelated traffic.
        if (answered.type != ANSWER) return null
        // The box is checked before the token, so an answer from another box reports WrongBox even
        // if it carries no token.
        if (body.optString("box_id", "") != dialled.boxId) {
            return BoxClaimOutcome.Refused(BoxClaimFault.WrongBox)
        }
        // A token that is not a string counts as absent. Whitespace is trimmed, so " abc " yields
        // "abc" and an all-blank token yields NoToken.
        val token = (body.opt("token") as? String)?.trim().orEmpty()
        if (token.isEmpty()) return BoxClaimOutcome.Refused(BoxClaimFault.NoToken)
        return BoxClaimOutcome.Claimed(dialled, token)
    }
}
