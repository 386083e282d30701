package glass.relay.bridge.live

/**
 * One notification as the phone will present it, carrying its tap destination.
 *
 * [playSound] is false when the desk sent the frame as silent.
 *
 * [threadId] is the desk session that raised the notification, if any.
 */
data class PhoneNotification(
    val identifier: String,
    val title: String,
    val body: String,
    val playSound: Boolean,
    val threadId: String?,
    /** Where a tap on this notification leads. */
    val open: LiveOpen,
)
