/*
 * Report returned by SoundProgress.note, with position clamped to zero or more.
 */
package glass.relay.bridge.sound

/**
 * Finished is true on Ended or within NEAR_END_MS of the end.
 */
data class SoundProgressReport(
    val tag: SoundTag,
    val positionMs: Long,
    val finished: Boolean,
)
