/*
 * Turns the glasses' beeps on or off with the blocking call on the IO dispatcher, then hands its
 * fault and the shared states to settle.
 */
package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.app.glasses.AIGlasses
import glass.relay.bridge.glasses.GlassesSoundFault
import glass.relay.bridge.glasses.GlassesSounds
import glass.relay.bridge.glasses.GlassesVolumes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Toggles the beeps off the main thread, then settles with the returned fault. */
internal suspend fun settleBeeps(
  scope: CoroutineScope,
  sounds: GlassesSounds,
  on: Boolean,
  soundFault: MutableState<GlassesSoundFault>,
  glasses: AIGlasses,
  volumes: MutableState<GlassesVolumes>,
) {
  // withContext suspends until setBeeps returns, so settle never starts before the toggle has
  // finished.
  val fault = withContext(Dispatchers.IO) { sounds.setBeeps(on) }
  settle(scope, soundFault, glasses, volumes, fault)
}
