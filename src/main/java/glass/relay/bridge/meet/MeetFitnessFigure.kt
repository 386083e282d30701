package glass.relay.bridge.meet

import glass.relay.bridge.fitness.FitnessMacro

/// One number on the bar.
data class MeetFitnessFigure(
    /// The macro it speaks for.
    val macro: FitnessMacro,

    /// The number's own text.
    val line: String,

    /// How full the bar is; `null` when unknown.
    val fraction: Double?,

    /// The text a screen reader reads out.
    val spoken: String,
) {
    /// The macro's wire word.
    val id: String get() = macro.wire
}
