package glass.relay.bridge.voice

/**
 * Feeds mic levels into a [RoomLevel] on the given clock, and reads the room band from it.
 */
class RoomWatch(
    private val clock: () -> Long,
) {
    private val level = RoomLevel()

    /**
     * Both calls lock this instance, as RoomLevel keeps unsynchronised state.
     */
    @Synchronized
    fun noteRoomLevel(rms: Float) {
        level.feed(rms, clock())
    }

    @Synchronized
    fun roomBand(): RoomBand = level.band(clock())
}
