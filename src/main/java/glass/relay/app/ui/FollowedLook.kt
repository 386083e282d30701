package glass.relay.app.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that takes the follower's next look.
 */
internal fun followedLook(follower: FrameFollower): suspend CoroutineScope.() -> Look = { follower.tick() }
