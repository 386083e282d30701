package glass.relay.bridge.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The two-step sign-in as state: [send] asks for a code to be emailed, [verify] trades that code
 * for a session. The screen observes [state] and calls the methods.
 */
class SignInFlow(
    private val send: suspend (email: String) -> SignInOutcome,
    private val verify: suspend (code: String, email: String) -> SignInOutcome,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Told once per completed step, with whether it succeeded. */
    private val told: (flow: String, ok: Boolean) -> Unit = { _, _ -> },
) {
    // Every write below goes through update, so each change applies to the latest state rather
    // than an older copy.
    private val mutable = MutableStateFlow(SignInState())

    /** The state the screen observes. */
    val state: StateFlow<SignInState> = mutable.asStateFlow()

    /** The email field changed. */
    fun editEmail(text: String) {
        mutable.update { it.copy(email = text) }
    }

    /** The code field changed. Anything but ASCII digits is stripped, length clamped to six. */
    fun editCode(text: String) {
        // Example: "12a-3 4567" keeps 1234567 and is cut to "123456".
        mutable.update { it.copy(code = text.filter { c -> c in '0'..'9' }.take(6)) }
    }

    /** Forget every field except the resend timer. */
    fun reset() {
        // Keeping resendAfter means a reset cannot reopen sending before the window ends.
        mutable.update { SignInState(resendAfter = it.resendAfter) }
    }

    /** Go back to the email step (e.g. the address was wrong). */
    fun change() {
        // The email and the resend timer are kept.
        mutable.update { it.copy(stage = SignInStage.Email, code = "", refusal = null, resent = false) }
    }

    /** Step one: ask for a code to be emailed. */
    suspend fun sendCode() {
        // The guard and the request use this snapshot, so edits made during the round-trip do not
        // change what is sent.
        val before = mutable.value
        if (!before.canSend(now())) return
        mutable.update { it.copy(busy = true) }
        val email = before.email
        val outcome = send(email)
        val failed = outcome is SignInOutcome.Refused
        told(SignInFlow.STEP_SEND, !failed)
        // The window starts when the reply arrives, and it is set even on refusal. A reply at
        // 10_000 opens resend at 70_000.
        val at = now()
        val wasResend = before.stage == SignInStage.Code
        // Applied to the latest state so fields typed during the request survive. Success moves to
        // the code step, and a resend also clears the old code. A refusal keeps the stage and
        // resent as they were.
        mutable.update { latest ->
            val fault = (outcome as? SignInOutcome.Refused)?.fault
            latest.copy(
                busy = false,
                stage = if (fault == null) SignInStage.Code else latest.stage,
                code = if (wasResend && fault == null) "" else latest.code,
                refusal = fault,
                resendAfter = at + RESEND_WINDOW_MS,
                resent = if (fault == null) wasResend else latest.resent,
            )
        }
    }

    /** Step two: trade the code for the session. */
    suspend fun verifyCode() {
        val before = mutable.value
        if (!before.canVerify) return
        mutable.update { it.copy(busy = true) }
        val code = before.code
        val email = before.email
        val outcome = verify(code, email)
        val ok = outcome is SignInOutcome.SignedIn
        told(SignInFlow.STEP_VERIFY, ok)
        mutable.update { latest ->
            when (outcome) {
                is SignInOutcome.SignedIn -> latest.copy(busy = false, stage = SignInStage.Done, refusal = null)
                is SignInOutcome.Refused -> latest.copy(busy = false, refusal = outcome.fault)
                // A CodeSent reply here only ends busy and leaves the stage as it is.
                SignInOutcome.CodeSent -> latest.copy(busy = false)
            }
        }
    }

    companion object {
        const val FLOW = "sign-in"
        /** How long after a code request the next one is allowed. */
        const val RESEND_WINDOW_MS = 60_000L
        const val STEP_SEND = "send-code"
        const val STEP_VERIFY = "verify-code"
        const val SUCCESS_HOLD_MS = 800L
    }
}
