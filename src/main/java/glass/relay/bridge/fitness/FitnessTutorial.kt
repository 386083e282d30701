package glass.relay.bridge.fitness

import glass.relay.bridge.people.PeopleJson
import org.json.JSONObject

/**
 * A YouTube technique tutorial for one exercise. `video` is the 11-char video id.
 */
data class FitnessTutorial(
    val exercise: String,
    val name: String,
    val video: String,
    val title: String,
    val channel: String,
    val seconds: Int?,
    val why: String,
) {
    /** The watchable URL for this video, or `null` if the id fails the 11-char YouTube shape. */
    val url: String?
        get() = if (Regex("^[A-Za-z0-9_-]{11}$").matches(video)) "https://www.youtube.com/watch?v=$video" else null

    companion object {
        /**
         * seconds comes from an optional read and may stay null. Its id is kept even when it fails
         * the url check, which returns null instead.
         */
        fun read(o: JSONObject): FitnessTutorial = FitnessTutorial(
            exercise = PeopleJson.strOr(o, "exercise"),
            name = PeopleJson.strOr(o, "name"),
            video = PeopleJson.str(o, "video"),
            title = PeopleJson.strOr(o, "title"),
            channel = PeopleJson.strOr(o, "channel"),
            seconds = FJ.intOpt(o, "seconds"),
            why = PeopleJson.strOr(o, "why"),
        )
    }
}
