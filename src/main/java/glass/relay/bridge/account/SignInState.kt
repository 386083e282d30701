package glass.relay.bridge.account

/**
 * The whole of the sign-in screen, as data: the email step until a code is on its way, the code
 * step until it is verified, done once the session is established.
 *
 * @param stage   which step is on screen.
 * @param email   the address as typed.
 * @param code    the digits as typed so far, capped to six.
 * @param busy     true while a round-trip is in flight; no new step starts while true.
 * @param refusal  the fault from the last round-trip, or null.
 * @param resendAfter  epoch-ms the resend opens at, from the last code request.
 * @param resent   a code was requested again from the code step.
 */
data class SignInState(
    val stage: SignInStage = SignInStage.Email,
    val email: String = "",
    val code: String = "",
    val busy: Boolean = false,
    val refusal: AccountFault? = null,
    val resendAfter: Long? = null,
    val resent: Boolean = false,
) {
    val canVerify: Boolean get() = Account.looksLikeCode(code) && !busy

    /** Whole seconds left before resend may be offered; 0 once it may. */
    fun remainingSeconds(now: Long): Int {
        // Null means no code was requested yet, so there is no wait.
        val after = resendAfter ?: return 0
        // Partial seconds round up, so 59_001 ms left shows 60. A past resendAfter clamps to 0.
        return maxOf(0, kotlin.math.ceil((after - now) / 1000.0).toInt())
    }

    /**
     * Unlike canResend, this also requires a plausible email.
     */
    fun canSend(now: Long): Boolean = Account.looksLikeEmail(email) && !busy && remainingSeconds(now) == 0

    fun canResend(now: Long): Boolean = remainingSeconds(now) == 0 && !busy
}
