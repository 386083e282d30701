package glass.relay.bridge.glasses

import glass.relay.bridge.attach.UploadFrames

import org.json.JSONObject

/**
 * Prepares each imported file for the same resumable capture upload the phone mic uses.
 */
object GlassesMediaUpload {
    val FRAMES = UploadFrames("capture.declare", "capture.chunk", "capture.complete", "sessionId")

    /** A filesystem-safe id from a name — every character that is not a letter, digit or `-` becomes `-`.
     *  Idempotent. */
    fun sessionId(name: String): String =
        name.map { if (it.isLetterOrDigit() || it == '-') it else '-' }.joinToString("")

    /**
     * The session id is derived from the name, so "IMG 1.jpg" gives "IMG-1-jpg". "a.b" and "a_b"
     * both give "a-b".
     */
    fun declaring(name: String, kind: GlassesMediaKind, totalBytes: Long, chunkBytes: Int, capturedAtMs: Long): JSONObject =
        JSONObject()
            .put("sessionId", sessionId(name))
            // Only photo and audio are declared; everything that is not a photo declares as audio.
            .put("kind", if (kind == GlassesMediaKind.Photo) "photo" else "audio")
            .put("startedAtMs", capturedAtMs)
            .put("durationS", 0)    // no duration is known
            .put("totalBytes", totalBytes)
            .put("chunkBytes", chunkBytes)
            // The encoding: opus for ".opus" names and audio, otherwise from the kind.
            .put("encoding", when {
                // Checked before the kind, so a Photo named ".opus" declares "opus". A Video
                // declares kind "audio" with encoding "video/mp4".
                name.lowercase().endsWith(".opus") -> "opus"
                kind == GlassesMediaKind.Photo -> "image/jpeg"
                kind == GlassesMediaKind.Video -> "video/mp4"
                else -> "opus"
            })
            .put("sourceName", name)
}
