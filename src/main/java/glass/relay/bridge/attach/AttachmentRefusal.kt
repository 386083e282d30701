package glass.relay.bridge.attach

import glass.relay.bridge.link.LinkErrorCodes

/**
 * Why an attachment was not taken or did not land. A fault ([isFault]) is something that went
 * wrong; the rest are limits the person can act on. Only a failed send is worth trying again.
 */
enum class AttachmentRefusal {
    /** A type that is not sent. */
    BadKind,

    /** A document longer than the pages that travel with it. */
    TooManyPages,

    /** The file could not be read, or is too large to send. */
    CouldNotOpen,

    /** The send did not land. */
    SendFailed,

    /** The box has no room left for it. */
    OutOfSpace,

    /** The box does not take attachments from this version. */
    NeedsUpdate,
    ;

    val isFault: Boolean
        get() = this == CouldNotOpen || this == SendFailed || this == OutOfSpace

    val isRetryable: Boolean
        get() = this == SendFailed

    companion object {
        /** Wire code the box sends when its disk is full. */
        const val NO_SPACE = "no_space"

        /** The refusal for a relay error code; an unknown code is a failed send. */
        fun fromWire(code: String): AttachmentRefusal = when (code) {
            NO_SPACE -> OutOfSpace
            LinkErrorCodes.UNSUPPORTED -> BadKind
            LinkErrorCodes.UNSUPPORTED_VERSION, LinkErrorCodes.UNKNOWN_TYPE, LinkErrorCodes.NOT_IMPLEMENTED -> NeedsUpdate
            else -> SendFailed
        }

        /** The refusal an error's words point to, for a code that says nothing on its own. */
        fun fromText(text: String): AttachmentRefusal {
            val words = text.lowercase()
            return when {
                listOf("no space", "disk full", "enospc", "quota").any { it in words } -> OutOfSpace
                listOf("unsupported version", "update").any { it in words } -> NeedsUpdate
                else -> SendFailed
            }
        }
    }
}
