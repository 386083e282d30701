package glass.relay.bridge.sound

import org.json.JSONObject

sealed class SoundOutcome {
    /** Playing the named sound. An empty name is left out of the payload. */
    data class Playing(val what: String) : SoundOutcome()
    /** The request was refused. */
    data class Refused(val refusal: SoundRefusal) : SoundOutcome()
    /** The result of a stop request. */
    data class Stopped(val something: Boolean) : SoundOutcome()

    fun payload(requestID: String): JSONObject {
        /**
         * request_id is always present. A Playing outcome with an empty name sends only
         * request_id.
         */
        val json = JSONObject().put("request_id", requestID)
        when (this) {
            is Playing ->
                if (what.isNotEmpty()) json.put("playing", what)
            is Stopped -> json.put("stopped", something)
            is Refused -> json.put("error", refusal.spoken)
        }
        return json
    }
}
