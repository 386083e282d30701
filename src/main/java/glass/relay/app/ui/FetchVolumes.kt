package glass.relay.app.ui

import glass.relay.app.glasses.AIGlasses
import glass.relay.bridge.glasses.GlassesVolumes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the glasses' volumes on IO.
 */
internal suspend fun fetchVolumes(glasses: AIGlasses): GlassesVolumes? =
    withContext(Dispatchers.IO) { glasses.volumes() }
