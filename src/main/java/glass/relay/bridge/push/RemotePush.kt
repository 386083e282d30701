package glass.relay.bridge.push

import glass.relay.bridge.calls.ScreenAlert
import glass.relay.bridge.live.LiveOpen
import glass.relay.bridge.live.PhoneNotification
import glass.relay.bridge.work.WorkActivityState
import org.json.JSONObject

/**
 * A remote push from the relay. [decode] turns the push `data` map into a [RemotePush], or null if it
 * isn't one this bridge handles.
 *
 *  - [Work]: an agent run's ongoing card; [Work.alerts] is true when the push carries an alert title
 *    or body.
 *  - [Alert]: an ordinary alertable push; carries everything [PhoneNotification] needs to render it.
 *  - [Card]: a prebuilt notification `activity` JSON payload, kept as-is.
 */
sealed class RemotePush {
    data class Work(
        val event: Event,
        val state: WorkActivityState,
        val dismissAtMs: Long?,
        val alertTitle: String,
        val alertBody: String,
        val alertSound: Boolean,
    ) : RemotePush() {
        enum class Event { START, UPDATE, END }
        val alerts: Boolean get() = alertBody.isNotEmpty() || alertTitle.isNotEmpty()
    }

    data class Alert(
        val title: String,
        val titleKey: String,
        val body: String,
        val thread: String,
        val kind: String?,
        val id: String?,
        val date: String?,
        val category: String,
        val quiet: Boolean,
    ) : RemotePush() {
        /** The notification identifier: `push.<kind>.<id>` when an id is set, else `push.<fallback>`. */
        fun identifier(fallback: String): String =
            if (!id.isNullOrEmpty()) "push.${kind ?: "alert"}.$id" else "push.$fallback"

        fun presentsInForeground(identifier: String): Boolean =
            AlertPush.presentsInForeground(identifier, kind)

        fun route(identifier: String): AlertPush.Route =
            AlertPush.route(identifier, kind, date, id, true)

        /** True for a `relay.screen` category push of the screen kind. */
        val screens: Boolean get() = category == "relay.screen" && kind == ScreenAlert.Kind.SCREEN.wire

        /** Render this push as the notification the app shows. [localized] resolves [titleKey] (the raw
         * key on a miss); a non-empty [titleKey] takes precedence over [title]. */
        fun presentation(identifier: String, localized: (String) -> String?): PhoneNotification {
            val resolvedTitle = when {
                titleKey.isNotEmpty() -> localized(titleKey) ?: titleKey
                else -> title
            }
            // An empty resolved title shows "Relay", and an empty thread is passed as null.
            return PhoneNotification(
                identifier = identifier,
                title = resolvedTitle.ifEmpty { "Relay" },
                body = body,
                playSound = !quiet,
                threadId = thread.ifEmpty { null },
                open = LiveOpen.forPush(route(identifier)),
            )
        }
    }

    data class Card(val payload: JSONObject) : RemotePush()

    companion object {
        /**
         * Missing keys read as "" and values are trimmed, so later emptiness checks treat
         * whitespace as absent.
         */
        private fun Map<String, String>.field(key: String): String =
            this[key]?.trim().orEmpty()

        /**
         * Malformed JSON yields null instead of throwing out of decode.
         */
        private fun parseObject(text: String): JSONObject? =
            runCatching { JSONObject(text) }.getOrNull()

        /** Decode a push's data map. Null when it isn't a relay push this bridge can act on, so a
         * foreign message is ignored rather than turned into a card or a notification. */
        fun decode(data: Map<String, String>): RemotePush? = when (data["relay"]) {
            "work" -> {
                // An unknown or missing event returns null from decode itself, so the push is
                // ignored.
                val event = when (data["event"]) {
                    "start" -> Work.Event.START
                    "update" -> Work.Event.UPDATE
                    "end" -> Work.Event.END
                    else -> return null
                }
                // A missing state, malformed JSON or a state WorkActivityState rejects drops the
                // whole push, not just the card update.
                val state = data["state"]?.let(::parseObject)?.let { WorkActivityState.decode(it) } ?: return null
                // A non-numeric dismiss_at becomes null rather than failing. Only the exact string
                // "1" turns the sound on.
                Work(
                    event = event,
                    state = state,
                    dismissAtMs = data["dismiss_at"]?.toLongOrNull(),
                    alertTitle = data.field("alert_title"),
                    alertBody = data.field("alert_body"),
                    alertSound = data["alert_sound"] == "1",
                )
            }
            "alert" -> {
                // Empty kind, id and date become null, so identifier falls back. An id of " "
                // trims to null and yields "push.<fallback>".
                val alert = Alert(
                    title = data.field("title"),
                    titleKey = data.field("title_key"),
                    body = data.field("body"),
                    thread = data.field("thread"),
                    kind = data.field("kind").ifEmpty { null },
                    id = data.field("id").ifEmpty { null },
                    date = data.field("date").ifEmpty { null },
                    category = data.field("category"),
                    quiet = data["quiet"] == "1",
                )
                // A push with only a thread, kind or id but no body, title or title key is
                // dropped. Fields are trimmed, so whitespace-only text counts as empty too.
                if (alert.body.isEmpty() && alert.title.isEmpty() && alert.titleKey.isEmpty()) null else alert
            }
            "activity" -> data["activity"]?.let(::parseObject)?.let(::Card)
            else -> null
        }
    }
}
