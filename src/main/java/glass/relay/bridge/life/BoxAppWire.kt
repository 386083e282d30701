package glass.relay.bridge.life

import glass.relay.bridge.ui.AppView
import org.json.JSONObject

/**
 * The app surface over the bridge: the message types for opening and closing
 * a box app session, receiving its `ui.render` views, and answering them.
 */
object BoxAppWire {
    /** `app.open` — open an app session. */
    const val OPEN = "app.open"
    /** `app.close` — tear the session down. */
    const val CLOSE = "app.close"
    /** box→phone: a view to render. */
    const val RENDER = "ui.render"
    /** box→phone: session message `{appId, sessionId}`. */
    const val SESSION = "app.session"

    /** The open payload `{appId}`. */
    fun open(app: String): JSONObject = JSONObject().put("appId", app)

    /** The close payload `{appId, sessionId?}`; `sessionId` is omitted when
     *  null or empty. */
    fun close(app: String, session: String?): JSONObject =
        JSONObject().put("appId", app).apply {
            // An empty session id is left out just like null, so the box sees no `sessionId` key
            // at all.
            if (!session.isNullOrEmpty()) put("sessionId", session)
        }

    /** An `app.session` message's payload → (appId, sessionId), or null when
     *  either is missing or empty. */
    fun session(payload: Any?): Pair<String, String>? {
        val body = payload as? JSONObject ?: return null
        // `optString` yields "" for a missing key, so the emptiness checks cover both absent and
        // empty values.
        return body.optString("appId")
            .takeIf(String::isNotEmpty)
            ?.let { app -> body.optString("sessionId").takeIf(String::isNotEmpty)?.let { app to it } }
    }

    /** Whether the view's question is a confirmation. */
    fun isConfirmation(view: AppView.Rendered): Boolean =
        view.question is AppView.Block.Confirm

    /** The keyboard placeholder for the view's own note channel, when the
     *  view asks one: a confirm's or a chooser's note. */
    fun notePlaceholder(view: AppView.Rendered): String? =
        when (val question = view.question) {
            is AppView.Block.Confirm -> question.note
            is AppView.Block.Choose -> question.note
            else -> null
        }

    /**
     * The decision payload for one answered view: `action_id` and `approved`;
     * a confirmation is approved only by the "yes" option, any other view is
     * approved and adds `option`. A non-blank note is sent trimmed as
     * `message`, capped at 2000 characters. Null when the view has no action id.
     */
    fun decision(view: AppView.Rendered, option: AppView.Option, note: String = ""): JSONObject? {
        // A view without an action id can't be answered, so nothing is built for it.
        val actionId = view.actionId ?: return null
        return JSONObject().put("action_id", actionId)
            .apply {
                if (isConfirmation(view)) {
                    // Any option other than "yes", including an unknown id, sends `approved`
                    // false.
                    put("approved", option.id == "yes")
                } else {
                    // Other views always approve; the choice itself travels in `option`.
                    put("approved", true)
                    put("option", option.id)
                }
            }
            .let { decision ->
                val trimmed = note.trim().takeIf { it.isNotEmpty() }
                // The cap applies after trimming: "  hi  " sends "hi", a whitespace-only note
                // sends no `message`, and 2,500 characters keep the first 2,000.
                if (trimmed == null) decision
                else decision.put("message", trimmed.take(2_000))
            }
    }
}
