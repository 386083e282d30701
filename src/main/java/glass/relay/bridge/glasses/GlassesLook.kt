package glass.relay.bridge.glasses

import glass.relay.bridge.conversation.SilentMode

import org.json.JSONObject

/**
 * "See my glasses" — one still from the glasses, sent over the relay channel as a photo frame.
 *
 * The seams keep the decisions testable: [camera] is the SDK edge, [send] is the relay channel,
 * [consentRefusal]/[silent] are the trust state every send path reads, and [mic] is the optional shared wear
 * stream that is paused while the picture is taken.
 */
class GlassesLook(
    private val camera: GlassesCamera,
    /** Posts one frame over the relay channel; false when it did not go out. */
    private val send: (type: String, payload: JSONObject) -> Boolean,
    /** Keeps a copy of each picture; may be null. */
    private val stills: Stills?,
    /** Send refusal for the current trust state, or null when allowed. */
    private val consentRefusal: () -> String?,
    /** The user's silent mode. */
    private val silent: () -> SilentMode,
    /** Paused while the picture is taken and resumed after. */
    private val mic: SharedGlassesStream?,
    private val log: (String) -> Unit = {},
) {

    /**
     * Performs one look request. Returns null right away for an empty request id; every other outcome sends
     * one frame that answers the id. A [SentStill] comes back only when the picture was both sent and kept.
     */
    fun capture(request: StillRequest): SentStill? {
        val id = request.requestId
        if (id.isEmpty()) return null
        // Consent, silent mode and connection are checked before the microphone is touched, so a
        // refusal never pauses it.
        consentRefusal()?.let { reason -> return fail(id, reason) }
        if (!silent().allows(SilentMode.Act.Photo)) return fail(id, SilentMode.refusal(SilentMode.Act.Photo))
        if (!camera.connected()) return fail(id, AIGlassesStill.notConnected.reason)

        val paused = mic?.pause("a look")
        val photo = try {
            camera.takePhoto()
        } finally {
            // Resumed even when takePhoto throws. That exception propagates, and no frame answers
            // the id.
            if (paused != null) mic?.resume(paused)
        }

        // The send happens before the copy is kept. A sent picture whose copy fails, or a kept
        // picture that did not send, both return null.
        photo.fold(
            onSuccess = { shot ->
                if (shot.data.isEmpty()) return fail(id, "the glasses returned an empty picture")
                log("RelayLook: ${shot.data.size} bytes for $id — ${request.why}")
                val ok = send("photo", StillAnswer.picture(id, shot))
                val file = stills?.keep(shot.data, shot.mime, id)
                return if (ok && file != null) SentStill(id, shot.mime, shot.data.size) else null
            },
            onFailure = { err -> return fail(id, (err as? GlassesRefusal)?.reason ?: err.message ?: "the glasses gave no picture") },
        )
    }

    /** Answers the request id with a refusal. */
    private fun fail(id: String, reason: String): SentStill? {
        log("RelayLook: refused $id — $reason")
        // The result of the send is not checked; null is returned either way.
        send("photo", StillAnswer.refused(id, reason))
        return null
    }

}
