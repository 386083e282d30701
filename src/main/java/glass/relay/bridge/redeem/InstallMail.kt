package glass.relay.bridge.redeem

import org.json.JSONObject

/** Asks the proxy to mail the install instructions and classifies its
 *  answer into fixed outcomes; free text in an error body is never
 *  shown. */
object InstallMail {

    const val REQUEST_BODY = "{\"op\":\"install_command\"}"

    /** Maps the status and the body's error code to an outcome; anything
     * unrecognised is [Outcome.Failed] (redeem_unreachable). */
    fun of(status: Int, body: String?): Outcome {
        // The body is parsed once, before the status switch. An empty or non-JSON body leaves json
        // null, so every branch that reads a field gives Failed.
        val json = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
        return when (status) {
            // Sent needs ok to be the boolean true and sent_to to be a non-empty string. A string
            // "true" for ok gives Failed.
            200 -> (json?.opt("sent_to") as? String)
                ?.takeIf { json?.opt("ok") == true && it.isNotEmpty() }
                ?.let(Outcome::Sent) ?: Outcome.Failed
            401 -> Outcome.SignInFirst
            // Unlike HomeChoice, a 403 without the no_glasses code is Failed, not a sign-in
            // prompt.
            403 -> if (json?.opt("error") == "no_glasses") Outcome.NoGlasses else Outcome.Failed
            429 -> Outcome.RateLimited
            409 -> Outcome.AlreadySetUp
            502 -> if (json?.opt("error") == "mail_failed") Outcome.MailFailed else Outcome.Failed
            else -> Outcome.Failed
        }
    }

    fun of(error: Throwable): Outcome =
        if (RedeemOutcome.of(error) is RedeemOutcome.Offline) Outcome.Offline else Outcome.Failed

    fun of(refused: RedeemOutcome): Outcome = when (refused) {
        is RedeemOutcome.SignedOut -> Outcome.SignInFirst
        is RedeemOutcome.Offline -> Outcome.Offline
        else -> Outcome.Failed
    }

    sealed class Outcome(val resourceName: String) {
        /** Mailed: [to] is the address the proxy reports as `sent_to`. */
        data class Sent(val to: String) : Outcome("install_sent_to")
        data object NoGlasses : Outcome("install_no_glasses")
        data object RateLimited : Outcome("install_already_sent")
        data object AlreadySetUp : Outcome("install_already_set_up")
        data object MailFailed : Outcome("install_mail_failed")
        data object SignInFirst : Outcome("redeem_sign_in_first")
        data object Offline : Outcome("redeem_offline")
        data object Failed : Outcome("redeem_unreachable")

        val isSent: Boolean get() = this is Sent
    }
}
