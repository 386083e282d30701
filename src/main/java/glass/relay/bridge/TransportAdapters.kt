package glass.relay.bridge

import glass.relay.bridge.capture.RecordingDevice
import glass.relay.bridge.capture.VoiceChannel
import glass.relay.bridge.storage.StoragePolicy

/**
 * Present a transport as the recorder's device: starting and stopping local recording go straight to the transport.
 */
fun GlassesTransport.asRecordingDevice(): RecordingDevice = object : RecordingDevice {
    override suspend fun startLocalRecording() {
        this@asRecordingDevice.startLocalRecording()
    }

    override suspend fun stopLocalRecording() {
        this@asRecordingDevice.stopLocalRecording()
    }
}

/** The transport's voice as a [VoiceChannel] the dictation use cases can hold, or `null` when it has no voice. */
fun GlassesTransport.asVoiceChannel(): VoiceChannel? = this as? GlassesVoice

/**
 * What a phone-side file listing says the glasses hold, summed by kind.
 *
 * Videos (.mp4, .mov) and photos (.jpg, .jpeg, .png) are summed on their own; every other file counts as uploaded or
 * not yet uploaded.
 */
fun inventoryOf(files: List<RemoteFile>): StoragePolicy.Inventory {
    // An empty list yields an inventory of all zeros.
    var pending = 0L
    var uploaded = 0L
    var video = 0L
    var photo = 0L
    for (f in files) {
        // Lowercased first, so ".MP4" and ".Jpg" match too.
        val n = f.name.lowercase()
        // The extension is checked before the uploaded flag, so a video or photo never counts as
        // pending or uploaded, whatever its flag says. Only the final suffix counts:
        // "clip.mp4.tmp" is not a video.
        when {
            n.endsWith(".mp4") || n.endsWith(".mov") -> video += f.sizeBytes
            n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") -> photo += f.sizeBytes
            f.uploaded -> uploaded += f.sizeBytes
            else -> pending += f.sizeBytes
        }
    }
    return StoragePolicy.Inventory(pending, uploaded, video, photo)
}
