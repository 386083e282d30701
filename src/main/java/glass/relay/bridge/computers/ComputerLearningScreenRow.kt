package glass.relay.bridge.computers

/**
 * What the screen row is, given the learning around it.
 */
sealed class ComputerLearningScreenRow {
    /** No row at all: learning is off, or it offers no list. */
    data object Hidden : ComputerLearningScreenRow()

    /** The row is here but cannot be moved: the Mac has not reported a screen. */
    data object Silent : ComputerLearningScreenRow()
    /**
     * A reported screen, or a screen switch still waiting, with the switch value to draw.
     */
    data class Shown(val on: Boolean, val line: LearningLine) : ComputerLearningScreenRow()
}
