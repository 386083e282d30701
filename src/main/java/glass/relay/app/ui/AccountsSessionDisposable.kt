package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import glass.relay.app.yourai.YourAISession

/** Clears the session's errand when the effect is disposed. */
internal class AccountsSessionDisposable(private val session: YourAISession) : DisposableEffectResult {
    /**
     * Runs whenever the effect leaves composition or its keys change, not only at screen exit.
     */
    override fun dispose() = session.clearErrand()
}
