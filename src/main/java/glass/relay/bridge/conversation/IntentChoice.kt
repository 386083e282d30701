package glass.relay.bridge.conversation

/**
 * One line of a multi-choice card: the [decision] a tap on this line makes plus the [word] to show
 * it as.
 */
data class IntentChoice(val decision: String, val word: CardWord) {
    /** Whether this line acts ("allow_once" or "install") rather than dismisses. */
    val isAct: Boolean
        get() = decision == "allow_once" || decision == "install"

    /**
     * For deny, allow_once, cancel, install, stacked gives deny, cancel, allow_once, install;
     * decisions match exactly and case-sensitively.
     */
    companion object {
        /**
         * The picker's stacking order: dismiss lines first, act lines last, each side keeping its
         * original order.
         */
        fun stacked(choices: List<IntentChoice>): List<IntentChoice> =
            choices.filterNot { it.isAct } + choices.filter { it.isAct }
    }
}
