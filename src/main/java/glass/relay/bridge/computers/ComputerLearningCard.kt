/*
 * Three outcomes ComputerLearningBook.card picks from to present one computer's learning.
 */
package glass.relay.bridge.computers

sealed class ComputerLearningCard {
    /**
     * Chosen when the computer has no answer yet or was unreachable.
     */
    data object Hidden : ComputerLearningCard()
    data class Shown(val shown: ComputerLearningShown) : ComputerLearningCard()
    data object Silent : ComputerLearningCard()
}
