/*
 * Calls follower.tick() on the IO dispatcher about once a second, applies the Show, Hide or Keep
 * result to the shown frame, and copies the follower's connecting and cantShow flags into Compose
 * state after each tick.
 */
package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun stageFrameLoop(
  follower: FrameFollower,
  shown: MutableState<BrowserFrame?>,
  connecting: MutableState<Boolean>,
  cantShow: MutableState<Boolean>,
) {
  try {
    var look = withContext(Dispatchers.IO) { follower.tick() }
    while (true) {
      when (val l = look) {
        is Look.Show -> shown.value = l.frame
        Look.Hide -> shown.value = null
        Look.Keep -> {}
      }

      if (connecting.value != follower.connecting) {
        connecting.value = follower.connecting
      }
      if (cantShow.value != follower.cantShow) {
        cantShow.value = follower.cantShow
      }
      // With extraMs 0 the loop waits 1000 ms, and extraMs 500 stretches the wait to 1500 ms.
      delay(follower.extraMs + 1000L)
      look = withContext(Dispatchers.IO) { follower.tick() }
    }
  } catch (t: Throwable) {
    // Also runs on cancellation: drop the rule and hide the frame.
    follower.rule.clear()
    shown.value = null
    throw t
  }
}
