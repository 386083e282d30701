package glass.relay.bridge.glasses

/** A refusal from the glasses, with its [kind] and any [detail]. */
class GlassesRefusal(val kind: Kind, message: String, val detail: String = "", val code: String? = null, val status: Int? = null) : Exception(message) {
    enum class Kind { Unsupported, NotConnected, DeviceBusy, TransferFailed }
    /**
     * With message "busy", an empty detail gives "busy" and detail "x" gives "busy (x)".
     */
    val reason: String get() = if (detail.isEmpty()) message ?: "" else "$message ($detail)"
}
