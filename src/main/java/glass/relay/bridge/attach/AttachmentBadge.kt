package glass.relay.bridge.attach

/** The badge an attachment wears for its send state. */
sealed class AttachmentBadge {
    /**
     * Data objects make each stateless badge a single instance with a readable toString.
     */
    data object Done : AttachmentBadge()
    data object Fault : AttachmentBadge()
    data object Seen : AttachmentBadge()
    data object Dimmed : AttachmentBadge()
    /** A progress ring at [fraction]. */
    data class Ring(val fraction: Double) : AttachmentBadge()
    data object None : AttachmentBadge()
}
