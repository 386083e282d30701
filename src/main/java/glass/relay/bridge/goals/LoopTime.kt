package glass.relay.bridge.goals

import java.time.Instant
import java.time.OffsetDateTime

/**
 * The one parse of a wire timestamp for the loop.
 */
@Suppress("TooGenericExceptionCaught") // a malformed wire string must read as null, not throw
object LoopTime {
    /** Milliseconds since Unix time, or null for a string that is not a timestamp. */
    fun millis(text: String): Long? = try {
        // The text is trimmed so surrounding whitespace does not fail the parse.
        OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli()
    } catch (e: Exception) {
        // Text that OffsetDateTime rejects gets a second try with Instant before it reads as null.
        try {
            Instant.parse(text.trim()).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
}
