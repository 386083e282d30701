/*
 * Sets the media-stream level on the IO dispatcher and passes the returned fault, with the fault
 * and volume states, to settle once setMedia has returned.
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

/**
 * Sets the media-stream level off the main thread, then settles with the
 * returned fault.
 */
internal suspend fun settleSoundLevel(
  scope: CoroutineScope,
  sounds: GlassesSounds,
  level: Int,
  volumes: MutableState<GlassesVolumes>,
  soundFault: MutableState<GlassesSoundFault>,
  glasses: AIGlasses,
) {
  // volumes.value is read inside the IO block, so setMedia gets the volumes held at the moment it
  // is called.
  val fault = withContext(Dispatchers.IO) { sounds.setMedia(level, volumes.value) }
  settle(scope, soundFault, glasses, volumes, fault)
}
