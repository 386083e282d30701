package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * One line of the meet journal: an event [kind] plus its JSON [data].
 *
 * Pure data and pure JSON, with no Android dependency. Optional fields are written only when
 * they are present.
 */
sealed class MeetEvent(val kind: String) {
    /**
     * Built anew on each read, so edits to the returned object never reach the event. The when has
     * no else branch, so a new subclass without a branch here fails to compile. The kind is not
     * part of this object.
     */
    val data: JSONObject
        get() = when (this) {
            is NameChosen -> JSONObject().put("name", name)
            is PersonalityChosen -> JSONObject().put("id", id)
            is PhotoLanded -> JSONObject().put("at", at).also { json -> file?.let { json.put("file", it) } }
            is VideoLanded -> JSONObject().put("at", at).put("seconds", seconds)
            // Parameterless events carry no fields.
            RecordingOn, Stopped, Skipped, Shown, CallStarted, CallEnded -> JSONObject()
            is LeftOut -> JSONObject().put("reason", reason)
            is NumberSet -> JSONObject().put("number", number)
            is Connected -> JSONObject().put("proposal", proposal)
            is PlanConnected -> JSONObject().put("vendor", vendor)
            is SessionStarted -> JSONObject().put("session", session)
            is PromptSent -> JSONObject().put("session", session)
            is ApproveOn -> JSONObject().put("session", session)
            // `ok` is only written when it is false.
            is SpotifyOpened -> if (ok) JSONObject() else JSONObject().put("ok", false)
            is Imported -> JSONObject().put("media", media).also { json ->
                file?.let { json.put("file", it) }
                // Null optional fields are skipped, so the key is absent instead of holding a JSON
                // null.
                id?.let { json.put("id", it) }
            }
        }

    /** A name was chosen. Field: the chosen name. */
    data class NameChosen(val name: String) : MeetEvent("name_chosen")

    /** A personality was chosen. Field: its id. */
    data class PersonalityChosen(val id: String) : MeetEvent("personality_chosen")

    /** A photo landed. Fields: [at], and the file name when known. */
    data class PhotoLanded(val at: Long, val file: String? = null) : MeetEvent("photo_landed")

    /** A video landed. Fields: [at] and its length in [seconds]. */
    data class VideoLanded(val at: Long, val seconds: Int) : MeetEvent("video_landed")

    /**
     * Data is an empty object; the kind alone carries the meaning.
     */
    data object RecordingOn : MeetEvent("recording_on")

    data object Stopped : MeetEvent("stopped")

    /**
     * Shares the skipped kind with LeftOut; an empty data object tells this one apart, since
     * LeftOut always writes reason.
     */
    data object Skipped : MeetEvent("skipped")

    data object Shown : MeetEvent("shown")

    data object CallStarted : MeetEvent("call_started")

    data object CallEnded : MeetEvent("call_ended")

    /** A connection was made. Field: the proposal. */
    data class Connected(val proposal: String) : MeetEvent("connected")

    /** A planned connection was made; shares the `connected` kind with [Connected]. Field: the vendor. */
    data class PlanConnected(val vendor: String) : MeetEvent("connected")

    /** A session started. Field: the session key. */
    data class SessionStarted(val session: String) : MeetEvent("session_started")

    /** A prompt was sent into [session]. */
    data class PromptSent(val session: String) : MeetEvent("prompt_sent")

    /** Approval was turned on for [session]. */
    data class ApproveOn(val session: String) : MeetEvent("approve_on")

    /** A number was set. Field: the number. */
    data class NumberSet(val number: String) : MeetEvent("number_set")

    /** Spotify was opened; [ok] tells whether that succeeded. */
    data class SpotifyOpened(val ok: Boolean) : MeetEvent("spotify_opened")

    /** Media was imported. Fields: the media, plus the file and id when known. */
    data class Imported(val file: String?, val media: String, val id: String? = null) : MeetEvent("imported")

    /** Something was left out; shares the `skipped` kind with [Skipped]. Field: the reason. */
    data class LeftOut(val reason: String) : MeetEvent("skipped")
}
