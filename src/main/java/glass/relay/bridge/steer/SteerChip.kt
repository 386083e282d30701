package glass.relay.bridge.steer

/**
 * The glass-visible effect of an ask, for the status chip.
 */
sealed class SteerChip {
    /**
     * Field-less cases are data objects: single instances that print by name.
     */
    data object Looked : SteerChip()

    data class Tapped(val label: String?) : SteerChip()

    data object Showing : SteerChip()

    data class Opened(val title: String?) : SteerChip()
}
