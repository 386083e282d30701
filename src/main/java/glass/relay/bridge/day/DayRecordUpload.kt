package glass.relay.bridge.day

import glass.relay.bridge.attach.UploadFrames
import glass.relay.bridge.glasses.GlassesMediaUpload
import java.io.File
import org.json.JSONObject

/**
 * Kept audio goes through the same upload frames and session ids as the
 * glasses media, told apart by kind. A kept recording is an Ogg Opus file.
 */
object DayRecordUpload {

    val FRAMES: UploadFrames = GlassesMediaUpload.FRAMES

    fun sessionId(name: String): String = GlassesMediaUpload.sessionId(name)

    /** Builds the declaration for a kept recording; an unreadable or unparsable file counts as zero seconds long. */
    fun declaring(file: File, chunkBytes: Int): JSONObject {
        // The whole file is read into memory to find its duration.
        val duration = runCatching { file.readBytes() }.getOrNull()
            ?.let { OggReader.scan(it)?.seconds } ?: 0.0
        return JSONObject()
            .put("sessionId", sessionId(file.name))
            .put("kind", "audio")
            .put("startedAtMs", ArchiveRecord.startedAtMs(file.name) ?: file.lastModified())
            .put("durationS", Math.round(duration).toInt())
            .put("totalBytes", file.length())
            .put("chunkBytes", chunkBytes)
            .put("encoding", "opus")
            .put("sourceName", file.name)
    }
}
