package glass.relay.bridge

/**
 * The default transport: no glasses protocol is wired in. It is an "off" switch, not a stub that
 * pretends to work. Connecting and heartbeats report false, and capabilities that need real
 * glasses throw.
 */
class NoGlassesTransport : BaseGlassesTransport() {

    /**
     * Lets callers skip connect, which only returns false.
     */
    override val canConnect: Boolean get() = false

    // Connection
    override suspend fun connect(): Boolean = false
    override suspend fun disconnect() = Unit
    override suspend fun heartbeat(): Boolean = false

    // Control: stop/close/sync are no-ops, everything else is unavailable
    override suspend fun features(): Features = unavailable()
    override suspend fun battery(): BatteryStatus = unavailable()
    override suspend fun syncTime() = Unit
    override suspend fun openAccessPoint(): AccessPoint = unavailable()
    override suspend fun closeAccessPoint() = Unit
    /**
     * Starting throws but stopping is a no-op, so cleanup paths never fail.
     */
    override suspend fun startLocalRecording(): Unit = unavailable()
    override suspend fun stopLocalRecording() = Unit
    override suspend fun listFiles(): List<RemoteFile> = unavailable()
    override suspend fun fetchFile(name: String, onProgress: (done: Long, total: Long) -> Unit): ByteArray = unavailable()

    /**
     * Returning Nothing lets this one call satisfy every return type, so throwing overrides need
     * no dummy value.
     */
    private fun unavailable(): Nothing =
        throw IllegalStateException("No glasses: this build has no transport for real glasses")
}
