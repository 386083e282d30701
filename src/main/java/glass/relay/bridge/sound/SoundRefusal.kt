package glass.relay.bridge.sound

import glass.relay.bridge.conversation.SilentMode
import java.net.UnknownHostException

sealed class SoundRefusal {

    /** The sound cannot be played. */
    data object Unplayable : SoundRefusal()

    /** The link could not be reached. Speaks the same line as [Unplayable] and
     *  [Failed]; [why] carries the underlying reason. */
    data class Unreachable(val why: String = "") : SoundRefusal()

    /** The link's host could not be resolved. */
    data class NoSuchSite(val why: String = "") : SoundRefusal()

    /** Sound is not allowed right now; the spoken refusal comes from [SilentMode]. */
    data object Silent : SoundRefusal()

    /** Playing failed; [why] carries the reason. */
    data class Failed(val why: String = "") : SoundRefusal()

    /**
     * Only NoSuchSite gets its own spoken line; every other failure except Silent sounds the same
     * to the user.
     */
    val spoken: String
        get() = when (this) {
            is Unplayable, is Unreachable, is Failed -> "I can't play that"

            is NoSuchSite -> "I couldn't find the website that link points to"

            is Silent -> SilentMode.refusal(SilentMode.Act.Sound)
        }

    /**
     * An empty why reads as no detail, so callers get null rather than an empty string.
     */
    val detail: String?
        get() = when (this) {
            is Unreachable -> why.ifEmpty { null }
            is NoSuchSite -> why.ifEmpty { null }
            is Failed -> why.ifEmpty { null }
            else -> null
        }

    companion object {
        /** Classify a link that could not be played: an [UnknownHostException] among
         *  the first four errors of the cause chain means [NoSuchSite], anything else
         *  [Unreachable]. */
        fun linkFailed(error: Throwable?, detail: String): SoundRefusal {
            var cause: Throwable? = error
            var depth = 0
            // Only the first four errors of the chain are checked, which also ends the walk on a
            // chain that loops back on itself; a null error or a deeper UnknownHostException gives
            // Unreachable.
            while (cause != null && depth < 4) {
                if (cause is UnknownHostException) return NoSuchSite(detail)
                cause = cause.cause
                depth++
            }
            return Unreachable(detail)
        }
    }
}
