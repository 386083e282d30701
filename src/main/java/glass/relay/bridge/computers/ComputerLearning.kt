package glass.relay.bridge.computers

import java.time.ZoneId
import java.util.Locale

import org.json.JSONObject

/// What a computer reported about learning.
data class ComputerLearning(
    val state: State,
    val enabled: Boolean,
    val pausedUntil: Long? = null,
    val exclude: ComputerLearningExclusions = ComputerLearningExclusions.EMPTY,
    val permissions: ComputerLearningPermissions? = null,
    val lastSampleAt: Long? = null,
    /// The copy version the companion reports; anything other than
    /// COPY_VERSION needs an explanation first.
    val copy: String = "",
    /// What the companion reports about the screen, if anything.
    val screen: ComputerLearningScreen? = null,
    /// The computer's operating system as the companion reports it.
    val os: String = "",
) {
    /// Whether the computer runs Windows.
    val onPC: Boolean get() = os.lowercase() == "windows"

    /// Whether the companion reports a copy version other than the current one.
    val needsExplanation: Boolean get() = copy != COPY_VERSION

    /// Whether the command turns something on that needs an explanation first.
    fun explainsFirst(
        command: ComputerLearnCommand,
    ): Boolean = when (command) {
        is ComputerLearnCommand.TurnOn -> needsExplanation
        is ComputerLearnCommand.Screen -> command.on && needsExplanation
        else -> false
    }

    /**
     * An unsupported computer offers nothing: resume needs state Paused, and every other offer
     * needs this.
     */
    val offersSwitch: Boolean get() = state != State.Unsupported
    /**
     * Pause and resume never show together: pause needs a state other than Paused, resume needs
     * Paused, and both need enabled.
     */
    val offersPause: Boolean get() = enabled && offersSwitch && state != State.Paused
    val offersResume: Boolean get() = enabled && state == State.Paused
    val offersList: Boolean get() = enabled && offersSwitch

    /// The permissions still missing, or none when the list isn't offered.
    val missing: List<ComputerLearningMissing> get() = if (!offersList) emptyList() else permissions?.missing.orEmpty()

    /// The state the companion reported; unrecognised values become Unknown.
    enum class State(val wire: String) {
        Off("off"),
        Learning("learning"),
        Paused("paused"),
        Starting("starting"),
        Retrying("retrying"),
        NeedsPermission("needs_permission"),
        Unsupported("unsupported"),
        Unknown("unknown");

        companion object {
            /**
             * Only raw is lowercased, not trimmed: "PAUSED" maps to Paused, but " paused" or any
             * unlisted word maps to Unknown.
             */
            fun of(raw: String): State = entries.firstOrNull { it.wire == raw.lowercase() } ?: Unknown
        }
    }

    /// The status line for the current state.
    fun stateLine(
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): LearningLine = when (state) {
        State.Learning -> LearningLine(LearningLine.Kind.On, LearningWord.Learning)
        State.Starting -> LearningLine(LearningLine.Kind.Working, LearningWord.Starting)
        State.Retrying -> LearningLine(LearningLine.Kind.Working, LearningWord.TryingAgain)
        State.Paused -> {
            // A pause time at or before now is dropped, so an expired pause shows plain Paused
            // instead of a clock time in the past.
            val until = pausedUntil?.takeIf { it > now }
            if (until != null) LearningLine(
                LearningLine.Kind.Off,
                LearningWord.PausedUntil,
                LearningTime.clock(until, now, zone, locale),
            ) else LearningLine(LearningLine.Kind.Off, LearningWord.Paused)
        }
        State.NeedsPermission -> LearningLine(LearningLine.Kind.Off, LearningWord.NeedsPermission)
        State.Off -> LearningLine(LearningLine.Kind.Off, LearningWord.Off)
        State.Unsupported -> LearningLine(LearningLine.Kind.Off, LearningWord.NotOnThisComputer)
        // An unrecognised state falls back to the enabled switch.
        State.Unknown -> if (enabled) {
            LearningLine(LearningLine.Kind.On, LearningWord.On)
        } else {
            LearningLine(LearningLine.Kind.Off, LearningWord.Off)
        }
    }

    companion object {
        /// The current copy version.
        const val COPY_VERSION = "learn-v3"

        /// Decodes a `learning` object; null without a `state` string and an
        /// `enabled` boolean.
        fun decode(v: Any?): ComputerLearning? {
            val o = v as? JSONObject ?: return null
            val state = o.opt("state") as? String ?: return null
            // A wrongly typed field counts as absent: a string "true" for enabled is not a
            // Boolean, so the whole object decodes to null.
            val enabled = o.opt("enabled") as? Boolean ?: return null
            // Every field past state and enabled is optional; the copy and os strings are trimmed
            // before use.
            return ComputerLearning(
                state = State.of(state),
                enabled = enabled,
                pausedUntil = LearningTime.date(o.opt("paused_until")),
                exclude = ComputerLearningExclusions.decode(o.opt("exclude")),
                permissions = ComputerLearningPermissions.decode(o.opt("permissions")),
                lastSampleAt = LearningTime.date(o.opt("last_sample_at")),
                copy = (o.opt("copy") as? String)?.trim().orEmpty(),
                screen = ComputerLearningScreen.decode(o.opt("screen")),
                os = (o.opt("os") as? String)?.trim().orEmpty(),
            )
        }
    }
}
