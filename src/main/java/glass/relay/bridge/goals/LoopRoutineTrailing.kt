package glass.relay.bridge.goals

/**
 * What trails a routine's title: its schedule in words, that it is
 * off, or nothing.
 */
sealed class LoopRoutineTrailing {
    data class Time(val words: LoopWhen) : LoopRoutineTrailing()
    /**
     * Off is kept apart from Nothing so a disabled routine says so.
     */
    data object Off : LoopRoutineTrailing()
    data object Nothing : LoopRoutineTrailing()
}
