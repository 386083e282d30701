package glass.relay.bridge.attach

/**
 * A terminal upload refusal. [code] is the relay's wire code, [TIMEOUT] for a request that got no
 * reply in time, or [NOT_SENT] for a request that never reached the relay. Callers turn it into an
 * [AttachmentRefusal] via [refusal].
 */
class UploadException(val code: String, message: String) : Exception(message) {
    /** The refusal this throw maps to. */
    val refusal: AttachmentRefusal
        get() = when (code) {
            // Transport failures never consult the wire mapping or the text classifier; both
            // become SendFailed.
            TIMEOUT, NOT_SENT -> AttachmentRefusal.SendFailed
            else -> AttachmentRefusal.fromWire(code).let { mapped ->
                // An unmapped wire code falls back to SendFailed; the code plus message text may still
                // classify more specifically.
                if (mapped == AttachmentRefusal.SendFailed) AttachmentRefusal.fromText("$code $message") else mapped
            }
        }

    companion object {
        /** Code for a request that got no reply within its budget. */
        const val TIMEOUT = "timeout"

        /** Code for a request that never left the phone. */
        const val NOT_SENT = "not_sent"
    }
}
