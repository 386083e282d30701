package glass.relay.bridge

import kotlinx.coroutines.flow.Flow

/**
 * The older glasses seam: one transport per kind of glasses link. [TransportProvider] hands out
 * the one this device uses; the app reads storage through it when it is also a [DiskProbe].
 */
interface GlassesTransport {
    /** What the glasses report on their own. */
    val events: Flow<GlassesEvent>

    /** Whether [connect] can succeed at all on this transport. */
    val canConnect: Boolean

    suspend fun connect(): Boolean
    suspend fun disconnect()
    suspend fun heartbeat(): Boolean

    suspend fun features(): Features
    suspend fun battery(): BatteryStatus
    suspend fun syncTime()
    suspend fun openAccessPoint(): AccessPoint
    suspend fun closeAccessPoint()

    suspend fun startLocalRecording()
    suspend fun stopLocalRecording()
    suspend fun listFiles(): List<RemoteFile>
    suspend fun fetchFile(name: String, onProgress: (done: Long, total: Long) -> Unit): ByteArray
}
