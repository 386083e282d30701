/*
 * Builds the JSON bodies for the messages sent back to the agent, each pairing a message type
 * string with what payload() returns. A screen read's body depends on its state: locked sends only
 * the request id, state and any picture error, and background also adds the leave time, a trimmed
 * stack and an empty control list. Every other state sends the full read. Refusals, action results
 * and stop notices each build a small body of their own.
 */
package glass.relay.bridge.steer

import org.json.JSONArray
import org.json.JSONObject

/**
 * One thing the agent gets back. Every screen read carries its state, and a locked or
 * background read sends less than a normal one.
 */
sealed class SteerAnswer {
    /**
     * Screen and ScreenRefused share one type string, so a reader tells them apart by the body,
     * which carries "state" in one and "how" in the other.
     */
    abstract val type: String
    abstract fun payload(): JSONObject

    /** A screen read. */
    data class Screen(
        val requestId: String, val state: SteerState,
        val lang: String? = null, val tab: String? = null,
        val stack: List<SteerStackEntry> = emptyList(), val controls: List<SteerListedControl> = emptyList(),
        val more: Boolean = false, val text: List<String>? = null, val leftAt: String? = null,
        val picture: SteerPicture? = null,
        /** Why the picture is missing, if it is. */
        val pictureError: SteerPictureError? = null,
    ) : SteerAnswer() {
        override val type = "steer.screen.result"
        override fun payload() = JSONObject()
            .put("request_id", requestId).put("state", state.wire).apply {
                // Only LOCKED and BACKGROUND cut the body down, and any other state takes the full
                // branch.
                when (state) {
                    SteerState.LOCKED -> pictureError?.let { put("picture_error", it.wire) }
                    SteerState.BACKGROUND -> {
                        leftAt?.let { put("left_at", it) }
                        // In the background each stack entry is sent without its third field.
                        put("stack", JSONArray().apply { stack.forEach { put(it.copy(it.component1(), it.component2(), null).json()) } })
                        // Controls go out as an empty array here even when the controls list holds
                        // entries.
                        put("controls", JSONArray())
                        pictureError?.let { put("picture_error", it.wire) }
                    }
                    else -> {
                        // Null lang or tab leaves the key out instead of writing a JSON null.
                        lang?.let { put("lang", it) }; tab?.let { put("tab", it) }
                        put("stack", JSONArray().apply { stack.forEach { put(it.json()) } })
                        put("controls", JSONArray().apply { controls.forEach { put(it.json()) } })
                        // The full branch always writes "more", so it is false unless set.
                        put("more", more)
                        text?.let { put("text", JSONArray().apply { it.forEach { line -> put(line) } }) }
                        picture?.let { put("picture", it.json()) }
                        pictureError?.let { put("picture_error", it.wire) }
                    }
                }
            }
    }

    /** A refused screen read. */
    data class ScreenRefused(val requestId: String, val error: SteerError) : SteerAnswer() {
        override val type = "steer.screen.result"
        override fun payload() = JSONObject()
            .put("request_id", requestId).put("how", SteerHow.REFUSED.wire).put("error", error.wire)
    }

    /**
     * The caller chooses the type string, and each optional field becomes a key only when it is
     * non-null.
     */
    data class Act(
        override val type: String, val requestId: String, val how: SteerHow,
        val screen: String? = null, val error: SteerError? = null,
        val label: String? = null, val kind: ControlKind? = null,
    ) : SteerAnswer() {
        override fun payload(): JSONObject {
            val obj = JSONObject().put("request_id", requestId).put("how", how.wire)
            error?.let { obj.put("error", it.wire) }
            label?.let { obj.put("label", it) }
            kind?.let { obj.put("kind", it.wire) }
            screen?.let { obj.put("screen", it) }
            return obj
        }
    }

    /** The steering ended, with its reason. */
    data class Stopped(val reason: SteerStop) : SteerAnswer() {
        override val type = "steer.stopped"
        /**
         * The stop reason's wire value goes under the key "for".
         */
        override fun payload(): JSONObject = JSONObject().put("for", reason.wire)
    }
}
