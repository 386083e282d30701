package glass.relay.bridge.account

/**
 * What one step of the sign-in produced: a code on its way, a signed-in session, or an
 * [AccountFault].
 */
sealed class SignInOutcome {
    /** The request was accepted and the code sent. */
    data object CodeSent : SignInOutcome()

    /** The code was right and the session is established. */
    data class SignedIn(val session: AccountSession) : SignInOutcome()

    /** The step was refused; the fault the screen shows. */
    data class Refused(val fault: AccountFault) : SignInOutcome()
}
