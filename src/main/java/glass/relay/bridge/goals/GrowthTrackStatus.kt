package glass.relay.bridge.goals

/** Wire values for a track's status. */
enum class GrowthTrackStatus(val wire: String) {
    /**
     * GrowthTrack keeps status as plain text, so decoding does not check these values.
     */
    Active("active"), Paused("paused"), Done("done"), Dropped("dropped");
}
