package glass.relay.app.meet

import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.AIGlassesStatus

import kotlinx.coroutines.flow.first

// Suspends until the glasses report a connected link and returns that status.
suspend fun FirstConversationModel.awaitConnectedStatus(): AIGlassesStatus {
    // Never returns while the link stays anything but Connected; only cancelling the caller ends
    // the wait.
    return app.glasses.status.first { it.link == AIGlassesLink.Connected }
}
