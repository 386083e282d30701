package glass.relay.bridge.door

/**
 * Why a door call failed, with the line to show for it.
 */
sealed class DoorFailure {
    /** The connection ended, with the reason given for it (possibly empty). */
    data class Ended(val reason: String) : DoorFailure()

    /** The AI is asleep: it is not connected to the relay. */
    object Asleep : DoorFailure()

    /** The AI already has as many connections as it allows. */
    object Crowded : DoorFailure()

    /** The AI refused the request, with its message. */
    data class Refused(val message: String) : DoorFailure()

    /** The AI took too long to answer. */
    object TimedOut : DoorFailure()

    /** The answer was too large to read. */
    object TooLarge : DoorFailure()

    /** There is no AI to reach. */
    object NoBox : DoorFailure()

    /**
     * The one line this failure becomes: the trimmed reason or message when there is one,
     * otherwise a fixed sentence.
     */
    val logLine: String
        get() = when (this) {
            is Ended -> reason.trim().ifEmpty { "The connection to your AI ended." }
            // Only Ended and Refused carry text of their own, and blank text there also falls back
            // to a fixed sentence.
            Asleep -> "Your AI is asleep. Wake it and open this again."
            Crowded -> "Your AI already has as many connections as it allows."
            is Refused -> message.trim().ifEmpty { "Your AI refused that." }
            TimedOut -> "Your AI took too long to answer."
            TooLarge -> "That answer was too large to read here."
            NoBox -> "There is no AI to reach."
        }

    companion object {
        /**
         * Classifies a failure reason: known phrases become [Asleep] or [Crowded], anything else
         * stays [Ended] with the reason.
         */
        fun reading(reason: String): DoorFailure {
            val lowered = reason.lowercase()
            // Matching ignores case. If a reason holds both phrases, Asleep wins because it is
            // checked first.
            if (lowered.contains("not connected to the relay")) return Asleep
            if (lowered.contains("too many connections")) return Crowded
            // The reason keeps its original case, since only the copy used for matching is
            // lowered.
            return Ended(reason)
        }
    }
}
