package glass.relay.bridge.glasses

/** The channel a firmware update talks over. */
interface FirmwareChannel {
    /** Write a framed request. */
    fun write(frame: List<Int>)

    /** Send a framed request and return the reply frame for [command] within [timeoutMs]. */
    suspend fun exchange(frame: List<Int>, command: Int, timeoutMs: Int): LargeData.Frame
}
