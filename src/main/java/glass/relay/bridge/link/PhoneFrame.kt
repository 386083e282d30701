package glass.relay.bridge.link

/**
 * The frames this client sends after the handshake.
 */
object PhoneFrame {
    /** A typed utterance. */
    const val UTTERANCE = "utterance"

    /** A navigation touch, and its `wear` cue. */
    const val TOUCH = "touch"
    /**
     * ALL is a hand-written set, so a new frame constant here must also be added to ALL. Otherwise
     * the check that a connector never receives a phone frame will miss it.
     */
    const val WEAR = "wear"

    /** One chunk of live microphone audio. */
    const val AUDIO_CHUNK = "audio.chunk"

    /** A photo taken on the phone. */
    const val PHOTO = "photo"

    /** Move the open working session. */
    const val SESSION_COMMAND = "session.command"

    /** The user's decision on consent for one capability. */
    const val CONSENT_DECISION = "consent.decision"

    /** A durable consent scope. */
    const val CONSENT_SCOPE = "consent.scope"

    /**
     * A command to a connector. When its payload carries `values`, it is
     * redacted from the log like a credential.
     */
    const val CONNECTOR_COMMAND = "connector.command"

    /** A standing value a connector needed. Always redacted from the log. */
    const val SECRET_PROVIDE = "secret.provide"

    /** Which one of the numbers offered is meant. */
    const val NUMBER_RESULT = "number.result"

    /** An offer to sync state. */
    const val SYNC_OFFER = "sync.offer"

    /** Every frame a phone sends, for asserting a connector never receives one. */
    val ALL: Set<String> =
        setOf(UTTERANCE, TOUCH, WEAR, AUDIO_CHUNK, PHOTO, SESSION_COMMAND, CONSENT_DECISION, SYNC_OFFER, CONSENT_SCOPE, CONNECTOR_COMMAND, SECRET_PROVIDE, NUMBER_RESULT)
}
