package glass.relay.bridge.goals

/** The kinds of card line, by their wire names. A name that is not known reads
 * as [Unknown]. */
enum class LoopCardLineKind(val wire: String) {
    Constraint("constraint"),
    Open("open"),
    Leak("leak"),
    Floor("floor"),
    Experiment("experiment"),
    Product("product"),
    Unknown("unknown");
    /** Whether an accepted line of this kind may carry an edit: only open,
     * leak and experiment lines do. */
    val takesEdit: Boolean
        get() = when (this) {
            Open, Leak, Experiment -> true
            // Every entry is listed with no else branch, so a new kind will not compile until its
            // edit rule is chosen.
            Constraint, Floor, Product, Unknown -> false
        }
    companion object {
        fun of(raw: String) = entries.firstOrNull { it.wire == raw } ?: Unknown
    }
}
