package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.AccountsErrand

/** Discards the form and clears a pending site-add errand if the sheet asked for it. */
internal class WebsiteDispose(
    private val form: SecretForm,
    private val session: YourAISession,
    private val asked: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The form is discarded on every dispose, even when no errand was requested.
        form.discard()
        if (asked.value) {
            val errand = session.errand.value
            // Any pending SiteAdd errand is cleared, with no check of which site it names.
            if (errand?.act is AccountsErrand.Act.SiteAdd) session.clearErrand()
        }
    }
}
