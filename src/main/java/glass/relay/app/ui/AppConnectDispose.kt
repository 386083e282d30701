package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import glass.relay.app.yourai.YourAISession
import glass.relay.bridge.accounts.AccountsErrand

/** Clears the pending app-connect errand for this toolkit if the sheet asked for it. */
internal class AppConnectDispose(
    private val session: YourAISession,
    private val toolkit: String,
    private val asked: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The errand is touched only when this sheet asked for it; otherwise a pending errand is
        // left alone.
        if (asked.value) {
            val errand = session.errand.value
            // The errand is cleared only if it is still AppConnect for this toolkit; any other
            // errand stays pending.
            if (errand?.act == AccountsErrand.Act.AppConnect(toolkit)) session.clearErrand()
        }
    }
}
