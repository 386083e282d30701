package glass.relay.bridge.diagnostics

import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFrames
import glass.relay.bridge.meet.MeetOutcome
import glass.relay.bridge.meet.MeetState

import org.json.JSONObject

/**
 * The values a meet frame may carry onto an app event.
 *
 * A value outside the known vocabulary is kept as "other". Anything that is not an inbound meet
 * frame carries nothing.
 */
object MeetFrameFields {

    val NEED_KINDS = listOf("open_spotify", "allow_chrome", "full_disk_access", "connect")

    val CAUSES = listOf("preflight", "recovery", "scan")

    fun of(type: String, payload: JSONObject?): Pair<Map<String, AppEventValue>, AppEventOutcome?>? {
        // Only non-inbound types give null; an inbound frame without payload gives an empty map
        // and no outcome.
        if (type !in MeetFrames.INBOUND) return null

        val out = HashMap<String, AppEventValue>()
        var outcome: AppEventOutcome? = null

        // An unrecognised chapter becomes "other"; a missing or non-string one is left out.
        payload.text("chapter")?.let {
            out["chapter"] = AppEventValue.Id(MeetChapter.of(it)?.wire ?: "other")
        }

        when (type) {
            "meet.state" -> payload.text("phase")?.let {
                out["phase"] = AppEventValue.Id(
                    MeetState.Phase.of(it)?.let { phase -> MeetViewState.State.of(phase) }?.wire
                        ?: MeetViewState.State.Other.wire
                )
            }

            "meet.need" -> payload.text("kind")?.let {
                out["need"] = AppEventValue.Id(MeetEvents.oneOf(it, NEED_KINDS))
            }

            "meet.done" -> {
                // An unknown or missing outcome leaves the outcome null.
                MeetOutcome.of(payload.text("outcome"))?.let {
                    outcome = MeetChapterTrace.outcome(it)
                }

                // "recovery:timeout" gives "recovery", "scan" gives "scan", an unlisted tag gives
                // "other", and a blank reason gives no cause.
                cause(payload.text("reason"))?.let {
                    out["cause"] = AppEventValue.Id(it)
                }
            }
        }

        return out to outcome
    }

    /**
     * The reason's tag — the part before the colon. A bare reason is matched as a whole.
     */
    fun cause(reason: String?): String? = reason?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { MeetEvents.oneOf(it.substringBefore(':'), CAUSES) }

    /**
     * Non-string values such as numbers read as null and are never converted.
     */
    private fun JSONObject?.text(key: String): String? = this?.opt(key) as? String
}
