package glass.relay.bridge.redeem

import glass.relay.bridge.onboarding.OnboardingHome

import org.json.JSONObject

/** Asks the proxy to save which of the owner's homes to use, and
 *  classifies its answer into fixed outcomes. */
object HomeChoice {

    /** A request body naming one of the owner's homes by its id
     *  ([OnboardingHome.raw]). */
    fun requestBody(home: OnboardingHome): String =
        "{\"op\":\"home\",\"home\":\"${home.raw}\"}"

    /** 401/403 ask for sign-in; a 200 counts only when its `home` echo
     * is a known home, anything else is [Outcome.Failed]. */
    fun of(status: Int, body: String?): Outcome {
        if (status == 401 || status == 403) return Outcome.SignInFirst
        if (status != 200) return Outcome.Failed
        // A null body parses as empty text and fails. Parse errors and a non-string home all
        // become null here.
        val echoed = runCatching { JSONObject(body.orEmpty()).opt("home") as? String }
            .getOrNull()
        val home = OnboardingHome.of(echoed) ?: return Outcome.Failed
        return Outcome.Saved(home)
    }

    fun of(error: Throwable): Outcome =
        if (RedeemOutcome.of(error) is RedeemOutcome.Offline) Outcome.Offline else Outcome.Failed

    fun of(refused: RedeemOutcome): Outcome = when (refused) {
        is RedeemOutcome.SignedOut -> Outcome.SignInFirst
        is RedeemOutcome.Offline -> Outcome.Offline
        else -> Outcome.Failed
    }

    /**
     * The when in sentence has no else branch, so a new outcome will not compile until it is given
     * a sentence.
     */
    sealed class Outcome {
        /** The proxy accepted [home]. */
        data class Saved(override val home: OnboardingHome) : Outcome()
        data object SignInFirst : Outcome()
        data object Offline : Outcome()
        data object Failed : Outcome()

        /**
         * Only Saved overrides this, so every other outcome reports no home.
         */
        open val home: OnboardingHome? get() = null

        /** Name of the sentence to show; null for success. */
        val sentence: String?
            get() = when (this) {
                is Saved -> null
                SignInFirst -> "redeem_sign_in_first"
                Offline -> "redeem_offline"
                Failed -> "home_failed"
            }
    }
}
