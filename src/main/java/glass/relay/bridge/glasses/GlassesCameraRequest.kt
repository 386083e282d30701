package glass.relay.bridge.glasses

import glass.relay.bridge.conversation.SilentMode
import glass.relay.bridge.link.RelayEnvelope
import java.util.Base64
import org.json.JSONObject

/**
 * A `glasses.camera` envelope off the bus. `seconds` rides only with
 * `video.start`, and only a positive value is kept, capped at
 * [LONGEST_SECONDS].
 */
data class GlassesCameraRequest(
    val requestId: String,
    val actionWord: String,
    val seconds: Int? = null,
) {
    /** Null on an action word this phone does not know. */
    val action: Action? get() = Action.of(actionWord)

    /**
     * What to do with this request. An unknown action is refused; a stop is
     * always carried out; anything else needs consent first and then
     * silent mode's permission to take a photo.
     */
    fun step(consentGiven: Boolean, silent: SilentMode, language: String? = null): GlassesCameraStep {
        // A local copy lets the `when` smart-cast it; the property re-reads `Action.of` on every
        // access.
        val action = action
        return when {
            action == null -> GlassesCameraStep.Refuse(GlassesCameraWords.unknownRequest(language))
            // Stopping needs neither consent nor silent mode's permission.
            action == Action.VideoStop -> GlassesCameraStep.Act(action)
            !consentGiven -> GlassesCameraStep.Refuse(GlassesCameraWords.notAllowed(language))
            // A video start is also checked against silent mode's photo permission.
            !silent.allows(SilentMode.Act.Photo) -> GlassesCameraStep.Refuse(SilentMode.refusal(SilentMode.Act.Photo))
            else -> GlassesCameraStep.Act(action)
        }
    }

    /**
     * The `glasses.camera.result` for this request. A photo answer carries
     * `landed` when known, and the picture itself only when it landed and
     * has bytes to send. Both video answers carry `hears_while_filming`.
     */
    fun answer(
        filming: Boolean,
        error: String? = null,
        landed: Boolean? = null,
        picture: LandedPicture? = null,
        reason: String? = null,
    ): JSONObject {
        val answer = JSONObject()
            .put("request_id", requestId)
            .put("action", actionWord)
            .put("filming", filming)
        if (!error.isNullOrEmpty()) answer.put("error", error)
        // `reason` is sent only when it is a code: letters, digits and underscores.
        if (!reason.isNullOrEmpty() && reason.all { it.isLetterOrDigit() || it == '_' }) {
            answer.put("reason", reason)
        }
        if (action == Action.Photo && landed != null) answer.put("landed", landed)
        // Read once, so the null check and the encoded bytes see the same value.
        val framed = picture?.forBox
        if (action == Action.Photo && landed == true && picture != null && framed != null) {
            answer.put(
                "picture",
                JSONObject()
                    .put("mime", picture.mime)
                    .put("data", Base64.getEncoder().encodeToString(framed)),
            )
        }
        if (action == Action.VideoStart || action == Action.VideoStop) {
            answer.put("hears_while_filming", HEARS_WHILE_FILMING)
        }
        return answer
    }

    enum class Action(val wire: String) {
        Photo("photo"),
        VideoStart("video.start"),
        VideoStop("video.stop"),
        ;

        companion object {
            fun of(word: String): Action? = entries.firstOrNull { it.wire == word }
        }
    }

    companion object {
        const val TYPE = "glasses.camera"
        const val RESULT = "glasses.camera.result"

        const val HEARS_WHILE_FILMING = false

        /** The most seconds a `video.start` may ask for. */
        const val LONGEST_SECONDS = 600

        /**
         * Null on a foreign envelope, on one without a payload object, and on
         * an empty `request_id`.
         */
        fun decode(envelope: RelayEnvelope): GlassesCameraRequest? {
            if (envelope.type != TYPE) return null
            val payload = envelope.payloadObject() ?: return null
            // A missing or non-string `request_id` counts as empty, so the envelope is dropped.
            val requestId = payload.opt("request_id") as? String ?: ""
            if (requestId.isEmpty()) return null

            // Unknown words are kept rather than rejected, so `step` can refuse them and the
            // answer can echo them. For example, " Photo " becomes "photo".
            val actionWord = (payload.opt("action") as? String ?: "").trim().lowercase()
            // Examples: 900 becomes 600; 0 and -5 become null; 12.9 becomes 12; any `seconds` on a
            // photo request becomes null.
            val seconds = (payload.opt("seconds") as? Number)
                ?.toInt()
                ?.takeIf { actionWord == Action.VideoStart.wire && it > 0 }
                ?.coerceAtMost(LONGEST_SECONDS)
            return GlassesCameraRequest(requestId, actionWord, seconds)
        }
    }
}
