package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import glass.relay.app.yourai.YourAISession

/**
 * Clears the session's errand when the connector site page leaves while [mineNow] holds a value,
 * same as [ConnectorAppPageDisposable].
 */
internal class ConnectorSitePageDisposable(
    private val session: YourAISession,
    private val mineNow: State<*>,
) : DisposableEffectResult {
    /**
     * The state is read when the page leaves, not when this object is made, so its latest value
     * decides.
     */
    override fun dispose() { if (mineNow.value != null) session.clearErrand() }
}
