package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import glass.relay.app.yourai.YourAISession

/** Clears the session's errand when the connector app page leaves while [mineNow] holds a value. */
internal class ConnectorAppPageDisposable(
    private val session: YourAISession,
    private val mineNow: State<*>,
) : DisposableEffectResult {
    /**
     * A null value leaves the errand untouched, so leaving the page then does nothing.
     */
    override fun dispose() { if (mineNow.value != null) session.clearErrand() }
}
