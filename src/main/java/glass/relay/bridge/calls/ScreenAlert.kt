/*
 * Maps call alert kinds and tapped screening actions to and from their wire strings, and builds
 * the JSON body that posts a screening decision.
 */
package glass.relay.bridge.calls

import org.json.JSONObject

object ScreenAlert {

enum class Kind(val wire: String) {
    SCREEN("call.screen"),
    MESSAGE("call.message"),
    VOICEMAIL("call.voicemail"),
    MISSED("call.missed");

    /**
     * The row id for this kind: the trimmed call SID, or null for a blank SID.
     * [SCREEN] never gets one.
     */
    fun row(id: String?): String? = when (this) {
        SCREEN -> null
        else -> id?.trim()?.takeIf { it.isNotEmpty() }
    }

    companion object {
        /**
         * Null or unrecognised wire strings give null.
         */
        fun of(wire: String?): Kind? = entries.firstOrNull { it.wire == wire }
    }
}

enum class Action(val wire: String, val decision: Decision) {
    THROUGH("screen.through", Decision.THROUGH),
    MESSAGE("screen.message", Decision.MESSAGE),
    DECLINE("screen.decline", Decision.DECLINE),
    ;

    /**
     * Only DECLINE counts as destructive.
     */
    val isDestructive: Boolean get() = this == DECLINE
}

enum class Decision(val wire: String) {
    THROUGH("through"),
    MESSAGE("message"),
    DECLINE("decline");
}

const val CATEGORY = "relay.screen"

const val DECIDE_PATH = "/api/line/decide"

/**
 * Resolves a tapped decision action to its call SID and decision, or null
 * when it isn't well-formed.
 */
fun decide(action: String, kind: String?, id: String?): Pair<String, Decision>? {
    // Decision actions are accepted only on SCREEN alerts, so any other kind, including null,
    // gives null.
    if (kind != Kind.SCREEN.wire) return null
    // Unknown action strings give null.
    val decision = Action.entries.firstOrNull { it.wire == action } ?: return null
    val callSID = id?.trim().orEmpty()
    // After trimming, the SID must be CA plus at least one more character. For example, " CA12 "
    // passes as CA12, while a bare CA or an empty id fails.
    if (!callSID.startsWith("CA") || callSID.length <= 2) return null
    return callSID to decision.decision
}

fun body(callSID: String, decision: Decision): JSONObject =
    JSONObject()
        .put("call_sid", callSID)
        .put("decision", decision.wire)
}
