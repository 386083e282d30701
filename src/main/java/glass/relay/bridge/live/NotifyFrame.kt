package glass.relay.bridge.live

import glass.relay.bridge.conversation.Card
import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * One decoded `notify` wire payload, shown on the phone as the [PhoneNotification] that
 * [presentation] builds.
 *
 * [ping] names the ping that fired this alert, when one did.
 */
data class NotifyFrame(
    val envelopeId: String,
    val title: String,
    val body: String,
    val sessions: List<String>,
    val silent: Boolean,
    val ping: String?,
    /** The id of this alert's [Card]; null when there is none. */
    val card: String? = null,
) {
    /** This notification as the phone presents it, including where a tap leads. */
    val presentation: PhoneNotification
        get() = PhoneNotification(
            // Keyed by the ping when there is one; the envelope id otherwise.
            identifier = ping ?: envelopeId,
            title = title.ifEmpty { "Relay" },
            body = body,
            // Sound unless the frame is silent.
            playSound = !silent,
            // The first session, if any.
            threadId = sessions.firstOrNull(),
            // Only a well-formed card id opens that card; anything else opens the app.
            open = card?.takeIf { isCardId(it) }?.let(LiveOpen::ConversationCard) ?: LiveOpen.App,
        )

    companion object {
        /** Decodes a `notify` envelope; null for any other type. */
        fun decode(envelope: RelayEnvelope): NotifyFrame? {
            // Unlike activity, a missing or non-object payload still yields a frame. It has empty
            // title and body, no sessions, and is not silent.
            if (envelope.type != "notify") return null
            val payload = envelope.payloadObject()
            // Non-string entries are skipped and order is kept, so the first string entry becomes
            // the thread id.
            val sessions = (payload?.opt("sessions") as? JSONArray)?.let { array ->
                (0 until array.length()).mapNotNull { array.opt(it) as? String }
            }.orEmpty()
            // Empty ping and card become null. The notification identifier then falls back to the
            // envelope id, and a tap opens the app. An empty title is later shown as "Relay".
            return NotifyFrame(
                envelopeId = envelope.id,
                title = payload?.opt("title") as? String ?: "",
                body = payload?.opt("body") as? String ?: "",
                sessions = sessions,
                silent = payload?.optBoolean("silent", false) ?: false,
                ping = (payload?.opt("ping") as? String)?.takeIf { it.isNotEmpty() },
                card = (payload?.opt("card") as? String)?.takeIf { it.isNotEmpty() },
            )
        }

        /** `crd_` followed by at least one more character, and a valid [Card] id. */
        fun isCardId(id: String): Boolean =
            id.startsWith("crd_") && id.length > "crd_".length && Card.isId(id)
    }
}
