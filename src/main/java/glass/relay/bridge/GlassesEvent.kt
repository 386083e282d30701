/*
 * Defines the closed set of event types the glasses report, so a when over GlassesEvent can cover
 * every case.
 */
package glass.relay.bridge

/** Events originating from the glasses. */
sealed interface GlassesEvent {
    data class RecordingState(val recording: Boolean, val durationSeconds: Int) : GlassesEvent
    data class AudioChunk(val data: ByteArray, val sequence: Int) : GlassesEvent {
        /**
         * Compares the bytes by content, because a data class would otherwise compare ByteArray
         * fields by reference.
         */
        override fun equals(other: Any?) = other is AudioChunk && sequence == other.sequence && data.contentEquals(other.data)
        override fun hashCode() = 31 * sequence + data.contentHashCode()
    }
    data class Transcript(val text: String) : GlassesEvent
    data class Touch(val action: String) : GlassesEvent
    data class Wear(val worn: Boolean) : GlassesEvent
    data class Battery(val percent: Int, val charging: Boolean) : GlassesEvent
    data object Disconnected : GlassesEvent
}
