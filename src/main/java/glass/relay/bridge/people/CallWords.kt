package glass.relay.bridge.people

import org.json.JSONObject

/**
 * The transcribed words of a call: what the other party said ([rung]) and what our side said
 * ([voice]).
 */
data class CallWords(
    val rung: List<Line> = emptyList(),
    val voice: List<Line> = emptyList(),
) {
    data class Line(val startS: Double, val endS: Double = 0.0, val text: String)

    /** Whose words they were. */
    enum class Who { THEM, YOU, RELAY }

    /** Both sides merged by start time, blank lines dropped. Ties keep their original order. */
    fun conversation(call: CallItem): List<Pair<Who, Line>> {
        // Our side shows as YOU only when the call's voice is the owner, otherwise as RELAY.
        val me = if (call.voiceIsOwner) Who.YOU else Who.RELAY
        // Stable sort over rung-then-voice, so on equal start times their line comes before ours.
        return (rung.map { Who.THEM to it } + voice.map { me to it })
            .filterNot { it.second.text.isBlank() }
            .sortedBy { it.second.startS }
    }

    /**
     * Blank lines still count here, so this can be false while conversation() is empty.
     */
    val isEmpty: Boolean get() = rung.isEmpty() && voice.isEmpty()

    companion object {
        /** A body that isn't JSON is reported as [Unreadable]. */
        fun decode(body: String): CallWords? = PeopleJson.read {
            val o = try {
                JSONObject(body)
            } catch (_: Exception) {
                // The parse error is replaced, so callers only ever see Unreadable for a bad body.
                throw Unreadable()
            }
            val line: (Any?) -> Line = {
                val x = PeopleJson.obj(it)
                Line(PeopleJson.double(x, "start_s", 0.0),
                    PeopleJson.double(x, "end_s", 0.0),
                    PeopleJson.strOr(x, "text"))
            }
            CallWords(PeopleJson.list(o, "rung", line),
                PeopleJson.list(o, "voice", line))
        }
    }
}
