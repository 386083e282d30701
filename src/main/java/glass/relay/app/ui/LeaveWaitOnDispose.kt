/*
 * Calls the wait's leave when the disposable effect returning it is disposed.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult

import glass.relay.bridge.meet.ConnectWait

class LeaveWaitOnDispose(private val wait: ConnectWait) : 
DisposableEffectResult {
  override fun dispose() {
    wait.leave()
  }
}
