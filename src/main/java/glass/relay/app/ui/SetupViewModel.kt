package glass.relay.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.account.Account
import glass.relay.bridge.onboarding.OnboardingHome
import glass.relay.bridge.redeem.HomeChoice
import glass.relay.bridge.redeem.InstallMail
import glass.relay.bridge.redeem.RedeemClient
import glass.relay.bridge.redeem.RedeemGate
import glass.relay.bridge.redeem.RedeemOutcome
import glass.relay.bridge.redeem.RedeemRequest
import glass.relay.bridge.redeem.SerialEntry
import kotlinx.coroutines.launch

/**
 * Screen state for the redeem-code screen: the typed code, the redeem answer, the home choice and the install mail.
 */
class SetupViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The account state is read again each time gate is evaluated, so the gate always reflects the
     * current state.
     */
    private val account = RelayApplication.account(application)
    private val client = RelayApplication.redeem(application)

    var typed by mutableStateOf("")
        private set

    /** True while a redeem or home-choice call is in flight, so a second one is not started. */
    var busy by mutableStateOf(false)
        private set

    /** What the redeem call answered, or null while no answer is on screen. */
    var outcome by mutableStateOf<RedeemOutcome?>(null)
        private set

    /** What the last home-choice call answered, or null while none is on screen. */
    var homeChoice by mutableStateOf<HomeChoice.Outcome?>(null)
        private set

    /** The latest install-mail answer, held so the screen can say what became of it. */
    var installMail by mutableStateOf<InstallMail.Outcome?>(null)
        private set

    /** True while the install line is being mailed; a second tap must not send a second line. */
    var mailing by mutableStateOf(false)
        private set

    /** What is in the field, read as a serial entry. */
    val entry: SerialEntry get() = SerialEntry.read(typed)

    /**
     * Mails the install line. A second tap while mailing is ignored, and the caller finds out through [onSent] only
     * when the outcome says it was sent.
     */
    fun mailInstallLine(onSent: () -> Unit) {
        // This is a separate flag from busy, so the install line can be mailed while a redeem or
        // home choice is in flight.
        if (mailing) return
        mailing = true
        viewModelScope.launch {
            val outcome = client.mailInstallLine()
            installMail = outcome
            // Both the answer and the flag are set before onSent runs, so the callback sees the
            // finished state.
            mailing = false
            if (outcome.isSent) onSent()
        }
    }

    /** Decides from the account state and the typed entry whether a redeem request can be made. */
    val gate: RedeemGate get() = RedeemGate.of(account.state, null, entry)

    /** The user changed the field, so the answer on screen is spent. */
    fun edit(text: String) {
        typed = text
        // Any answer on screen is cleared on every edit, even if the text is unchanged.
        outcome = null
    }

    /**
     * Redeems the typed code. [onAnswered] fires once the redeem call has answered.
     */
    fun redeem(onAnswered: () -> Unit) {
        // When the gate gives no request, nothing is recorded and busy stays untouched.
        val request = gate.request ?: return
        // busy is shared with chooseHome, so a redeem is not started while a home choice is
        // running.
        if (busy) return
        // Only the event name is recorded, not the code.
        Taps.submitted("redeem.code")
        busy = true
        viewModelScope.launch {
            outcome = client.redeem(request)
            // onAnswered fires after every answer, whatever the outcome, and busy is already false
            // by then.
            busy = false
            onAnswered()
        }
    }

    /** Saves the chosen home; [onSaved] gets the home when the answer carries one. */
    fun chooseHome(home: OnboardingHome, onSaved: (OnboardingHome) -> Unit) {
        if (busy) return
        busy = true
        // The previous answer is cleared before the call, so a stale one is not shown while the
        // new one is pending.
        homeChoice = null
        viewModelScope.launch {
            val outcome = client.chooseHome(home)
            homeChoice = outcome
            busy = false
            outcome.home?.let(onSaved)
        }
    }
}
