/*
 * Ends a ConnectWait by calling its leave when the owning effect is disposed.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

import glass.relay.bridge.meet.ConnectWait

internal class MeetConnectWaitDisposable(private val wait: ConnectWait) : DisposableEffectResult {
    override fun dispose() = wait.leave()
}
