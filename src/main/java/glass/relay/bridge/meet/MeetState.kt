package glass.relay.bridge.meet

import org.json.JSONArray
import org.json.JSONObject

/**
 * A meet mid-flight: every field a frame is drawn from, carried as one piece.
 */
data class MeetState(
    val chapter: MeetChapter?,
    val phase: Phase,
    /** What the phone is doing right now. */
    val line: String?,
    /** The surface the agent is watching right now. Defaults to the mark. */
    val stage: Stage = Stage.MARK,
    /** Recent moves, oldest first. */
    val steps: List<String> = emptyList(),
    /** What the phone is working out. */
    val about: String? = null,
    /** The work stage, when one was sent. */
    val work: MeetWork? = null,
    /** The work's activity entries. */
    val activity: List<MeetActivity> = emptyList(),
    /** Why the meet ended, when the server said so. */
    val outcome: MeetOutcome? = null,
) {
    /** `done` and `failed` are the only terminal phases. */
    val ended: MeetOutcome?
        get() = when (phase) {
            // The server's outcome wins even here; without one, the phase itself names how the
            // meet ended.
            Phase.DONE -> outcome ?: MeetOutcome.DONE
            Phase.FAILED -> outcome ?: MeetOutcome.FAILED
            else -> null
        }

    enum class Phase(val wire: String) {
        OPENING("opening"),
        WORKING("working"),
        WAITING("waiting"),
        DONE("done"),
        FAILED("failed"),
        ASKING("asking");

        companion object {
            /**
             * A null or unknown wire value gives null, and decode then drops the whole payload.
             */
            fun of(raw: String?): Phase? = entries.firstOrNull { it.wire == raw }
        }
    }

    /** The surface the agent is watching right now. */
    data class Stage(
        val kind: Kind,
        val computer: String? = null,
        val job: String? = null,
        val browser: Browser? = null,
    ) {
        enum class Kind(val wire: String) {
            COMPUTER("computer"),
            CALL("call"),
            MEDIA("media"),
            MARK("mark");

            companion object { fun of(raw: String?) = Kind.values().firstOrNull { it.wire == raw } }
        }

        enum class Browser(val wire: String) {
            OWN("own"),
            COMPUTER("computer");

            companion object { fun of(raw: String?) = Browser.values().firstOrNull { it.wire == raw } }
        }

        companion object { val MARK = Stage(Kind.MARK) }
    }

    companion object {
        /** How many moves are kept. */
        const val MAX_STEPS = 5

        fun decode(payload: JSONObject?): MeetState? {
            payload ?: return null
            // A missing or unknown phase rejects the whole payload instead of falling back to a
            // default.
            val phase = Phase.of(payload.str("phase")) ?: return null
            val stageJson = payload.optJSONObject("stage")
            val stage = stageJson?.let {
                // An unknown or missing kind gives the mark, the same as when no stage was sent.
                val kind = Stage.Kind.of(it.str("kind")) ?: return@let null
                Stage(kind, it.text("computer"), it.text("job"), Stage.Browser.of(it.str("browser")))
            } ?: Stage.MARK
            val raw = payload.optJSONArray("steps")
            // Example: [" a", "", "b", "c", "d", "e", "f"] becomes [b, c, d, e, f], because blanks
            // are dropped before the last five are kept.
            val rawSteps = if (raw == null) {
                emptyList()
            } else {
                buildList {
                    for (i in 0 until raw.length()) {
                        // Non-string entries such as numbers, nested objects and nulls are
                        // skipped, not turned into text.
                        raw.opt(i)?.let { mark -> (mark as? String)?.let(::add) }
                    }
                }
            }
            // Chapter, work, activity and outcome are decoded leniently, so they never reject the
            // payload the way phase does.
            return MeetState(
                chapter = MeetChapter.of(payload.str("chapter")),
                phase = phase,
                line = payload.text("line"),
                stage = stage,
                steps = steps(rawSteps),
                about = payload.text("about"),
                work = MeetWork.decode(payload.opt("work")),
                activity = MeetWork.decodeActivity(payload.opt("activity")),
                outcome = MeetOutcome.of(payload.str("outcome")),
            )
        }

        /** Trims each mark, drops blank ones and keeps the last [MAX_STEPS]. */
        fun steps(raw: List<String>): List<String> =
            raw.map { it.trim() }.filter { it.isNotEmpty() }.takeLast(MAX_STEPS)
    }
}
