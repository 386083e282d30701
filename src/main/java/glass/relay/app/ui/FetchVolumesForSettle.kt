package glass.relay.app.ui

import glass.relay.app.glasses.AIGlasses
import glass.relay.bridge.glasses.GlassesVolumes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A fresh read of the glasses' volumes for a settle. */
internal suspend fun fetchVolumesForSettle(glasses: AIGlasses): GlassesVolumes? =
    withContext(Dispatchers.IO) { glasses.volumes() }
