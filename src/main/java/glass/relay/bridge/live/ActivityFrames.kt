package glass.relay.bridge.live

/**
 * Wire message types for the live-activity feed.
 */
object ActivityFrames {
  /**
   * Carries a list of updates rather than one.
   */
  const val SNAPSHOT = "activity.snapshot"
  const val ACTIVITY = "activity"
}
