package glass.relay.bridge.glasses

import java.io.IOException

/**
 * How a glasses link goes up, and why it broke.
 *
 * Folds the connection states the SDK reports into the link state to show,
 * and turns a failure into a [Fault] that says why and how far the handshake got.
 */
class GlassesSdkLink {
    /** The connection states the SDK reports, in the order a link goes up. */
    enum class Sdk {
        /**
         * Order matters: moved keeps the furthest move by ordinal, so states must stay in the
         * order a link goes up.
         */
        Disconnected,
        PreConnecting,
        Connecting,
        PreConnected,
        Connected,
        ;

        companion object {
            // An unknown name maps to null so the caller can drop it.
            fun of(name: String): Sdk? =
                when (name) {
                    "DISCONNECTED" -> Disconnected
                    "PRE_CONNECTING" -> PreConnecting
                    "CONNECTING" -> Connecting
                    "PRE_CONNECTED" -> PreConnected
                    "CONNECTED" -> Connected
                    else -> null
                }
        }
    }

    /** What a fault carries: why, how far it got, and the status code if there is one. */
    data class Fault(
        val why: String,
        val stage: String,
        val status: Int?,
    )

    /** True while the link is connected. */
    private var up = false

    /** True after a failure that is being retried, until a fresh attempt starts. */
    private var afterFailure = false

    /** The furthest handshake move on this link, or null before one was made. */
    private var furthest: Sdk? = null

    /** Folds one SDK state in and returns the link state to show. */
    @Synchronized
    fun moved(state: Sdk): AIGlassesLink =
        when (state) {
            Sdk.Connected -> {
                up = true
                afterFailure = false
                furthest = null
                AIGlassesLink.Connected
            }
            Sdk.Connecting,
            Sdk.PreConnected,
            -> {
                // A Connecting move before any other handshake move counts as a fresh attempt and
                // clears the after-failure mark. PreConnected, or Connecting after it, keeps the
                // mark.
                val retrying = state == Sdk.Connecting && furthest == null
                if (retrying) afterFailure = false
                // The furthest move only goes forward by ordinal: PreConnected followed by
                // Connecting keeps PreConnected.
                furthest = furthest?.let { if (state.ordinal > it.ordinal) state else it } ?: state
                AIGlassesLink.Connecting
            }
            // After a failure that is being retried, the idle search shows as off.
            Sdk.PreConnecting -> {
                // An idle search drops any handshake progress, so a later failure reports the
                // connecting stage.
                furthest = null
                if (afterFailure) AIGlassesLink.Off else AIGlassesLink.Looking
            }
            Sdk.Disconnected -> {
                up = false
                afterFailure = false
                furthest = null
                AIGlassesLink.Off
            }
        }

    /** A fault for an exception thrown during the handshake, or null when the link was already up. */
    @Synchronized
    @Throws(IOException::class)
    fun failed(
        type: String,
        status: Int?,
        retrying: Boolean,
    ): Fault? {
        // A connected link falling apart is not a handshake failure.
        if (up) {
            // No fault, and the after-failure mark stays clear, since it was cleared on Connected.
            up = false
            furthest = null
            return null
        }
        // Only a failure after PreConnected was reached counts as the handshake stage; an earlier
        // failure, or one with no move at all, counts as connecting.
        val stage = if (furthest == Sdk.PreConnected) STAGE_HANDSHAKE else STAGE_CONNECTING
        // This decides whether the next idle search shows Off rather than Looking.
        afterFailure = retrying
        furthest = null
        // A negative status becomes null. why("a.b.Outer$BleTimeoutException") gives "bletimeout".
        return Fault(why(type), stage, status?.takeIf { it >= 0 })
    }

    /** Forget every move. A fresh handshake starts from zero. */
    @Synchronized
    fun reset() {
        up = false
        afterFailure = false
        furthest = null
    }

    companion object {
        const val STAGE_CONNECTING = "connecting"
        const val STAGE_HANDSHAKE = "handshake"
        const val STAGE_SCAN = "scan"

        const val WHY_NOT_FOUND = "not_found"
        const val WHY_NO_PERMISSION = "no_permission"
        const val WHY_LET_GO = "let_go"
        const val WHY_NO_PAIR = "no_pair"

        /**
         * Turns an exception class name into a short lowercase reason.
         *
         * Only the final segment of the name is kept, without an Exception or Error suffix,
         * and only lowercase letters and digits, at most 32 of them.
         */
        @Throws(IOException::class)
        fun why(type: String): String =
            type
                .substringAfterLast('.')
                .substringAfterLast('$')
                .removeSuffix("Exception")
                .removeSuffix("Error")
                .lowercase()
                .filter { it in 'a'..'z' || it in '0'..'9' }
                .take(32)
                .ifEmpty { "unknown" }
    }
}
