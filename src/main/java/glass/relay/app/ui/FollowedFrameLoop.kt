/*
 * Polls the follower on the IO dispatcher in an endless loop and publishes each result into
 * Compose state: Show sets the frame, Hide sets null, and Keep leaves the current frame in place.
 */
package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun followedFrameLoop(
  everyMs: Long,
  follower: FrameFollower,
  shown: MutableState<BrowserFrame?>,
) {
  try {
    var look = withContext(Dispatchers.IO, followedLook(follower))
    while (true) {
      when (val l = look) {
        is Look.Show -> shown.value = l.frame
        Look.Hide -> shown.value = null
        Look.Keep -> {}
      }

      // The pause is re-read on every pass, so everyMs 500 with extraMs 250 waits 750 ms before
      // the next poll.
      delay(everyMs + follower.extraMs)
      look = withContext(Dispatchers.IO, followedLook(follower))
    }
  } catch (t: Throwable) {
    // Also runs on cancellation: drop the rule and hide the frame.
    follower.rule.clear()
    shown.value = null
    throw t
  }
}
