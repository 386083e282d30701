package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * The things the meet scene asks the world to do, as data, so they can be compared as plain
 * values. [Trust] and [Send] compare by the canonical form of their payload.
 */
sealed class MeetAct {
    /** Act on this grant. */
    data class Allow(val grant: MeetStart.Grant) : MeetAct()

    /** Open the voice recognizer. */
    data object OpenVoice : MeetAct()

    /** Begin the conversation. */
    data object BeginConversation : MeetAct()

    /** Listen again. */
    data object Listen : MeetAct()

    /** A trust payload to be sent. */
    class Trust(val payload: JSONObject) : MeetAct() {
        /**
         * JSONObject inherits identity equality, so equality goes by the canonical form; two
         * separate payloads with the same canonical form compare equal.
         */
        override fun equals(other: Any?) = other is Trust && other.payload.canonical() == payload.canonical()
        /**
         * Hashing the same canonical form keeps hashCode consistent with equals, so equal acts
         * meet in sets and maps.
         */
        override fun hashCode() = payload.canonical().hashCode()
        override fun toString() = "Trust(${payload.canonical()})"
    }

    /** A payload to be sent. */
    class Send(val payload: JSONObject) : MeetAct() {
        override fun equals(other: Any?) = other is Send && other.payload.canonical() == payload.canonical()
        override fun hashCode() = payload.canonical().hashCode()
        override fun toString() = "Send(${payload.canonical()})"
    }

    /** Record that the meeting took place. */
    data object RecordMet : MeetAct()
}

/** The payload as text with every object's keys sorted, so equal content gives equal text. */
private fun Any?.canonical(): String = when (this) {
    is JSONObject -> keys().asSequence().sorted()
        .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + opt(it).canonical() }
    is org.json.JSONArray -> (0 until length()).joinToString(",", "[", "]") { opt(it).canonical() }
    is String -> JSONObject.quote(this)
    null -> "null"
    else -> toString()
}
