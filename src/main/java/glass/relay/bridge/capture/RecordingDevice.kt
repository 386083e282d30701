package glass.relay.bridge.capture

/**
 * The local-recording commands a device accepts.
 */
interface RecordingDevice {
    /** Ask the device to start a local (on-glasses) recording. */
    suspend fun startLocalRecording()

    /** Ask the device to stop its local recording. */
    suspend fun stopLocalRecording()
}
