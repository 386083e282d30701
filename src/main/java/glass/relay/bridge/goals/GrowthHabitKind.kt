package glass.relay.bridge.goals

/** The kind of recurring practice a habit is. [Unknown] stands for a value
 *  this install doesn't recognise. */
enum class GrowthHabitKind(val wire: String) {
    Journal("journal"),
    Gratitude("gratitude"),
    Meditate("meditate"),
    Practice("practice"),
    Listen("listen"),
    Custom("custom"),
    Unknown("unknown");

    /**
     * Unknown is left out so it is never offered as a choice. The list is rebuilt on every read.
     */
    companion object {
        /** Every kind but [Unknown], in declaration order. */
        val choices: List<GrowthHabitKind> get() = entries.filter { it != Unknown }
    }
}
