package glass.relay.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.account.Account
import glass.relay.bridge.account.SignInFlow
import glass.relay.bridge.account.SignInStage
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppJournal
import kotlinx.coroutines.launch

/**
 * The view model a sign-in screen reads: one [SignInFlow], built over the shared [Account].
 */
class SignInViewModel(application: Application) : AndroidViewModel(application) {
    private val account: Account = RelayApplication.account(application)

    /**
     * Each step the flow reports is journaled under flow "sign-in", with outcome "ok" or "refused"
     * from the flag.
     */
    val flow: SignInFlow = SignInFlow(
        send = { email -> account.sendCode(email) },
        verify = { challenge, code -> account.verify(challenge, code) },
        told = { step, ok ->
            AppJournal.shared.record(
                AppAct(
                    kind = AppAct.Kind.FLOW_STEP,
                    atMs = System.currentTimeMillis(),
                    fields = mapOf("flow" to AppAct.Value.Id("sign-in"), "step" to AppAct.Value.Id(step), "outcome" to AppAct.Value.Id(if (ok) "ok" else "refused")),
                )
            )
        },
    )

    /** Sends the sign-in code, a button press. */
    fun send() {
        // Counted on every press, before and regardless of the send's outcome.
        Taps.submitted("signin.email")
        // Runs in viewModelScope, so a pending send is cancelled when this view model is cleared.
        viewModelScope.launch { flow.sendCode() }
    }

    /** Verifies the code just entered, a button press. */
    fun verify() {
        Taps.submitted("signin.code")
        viewModelScope.launch { flow.verifyCode() }
    }

    /** A sign-in screen opens: a flow whose session has since ended (signed out, account closed) starts again. */
    fun opened() {
        if (flow.state.value.stage == SignInStage.Done && account.session == null) flow.reset()
    }
}
