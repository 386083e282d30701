package glass.relay.bridge.goals

/** The card's blocks, in display order. */
enum class LoopCardSection {
    /**
     * Declaration order is the display order, so reordering these entries reorders the card's
     * blocks.
     */
    Time, Constraint, Open, Leaks, Floors, Experiments, Product, NotSeen;
    /** Whether this block has nothing to show in [b]. */
    fun isEmpty(b: LoopCard.Body): Boolean = when (this) {
        Time -> b.portfolio.isEmpty()
        // The constraint is a single optional value, so its emptiness is null rather than an empty
        // list.
        Constraint -> b.constraint == null
        Open -> b.open.isEmpty()
        Leaks -> b.leaks.isEmpty()
        Floors -> b.floors.isEmpty()
        Experiments -> b.experiments.isEmpty()
        Product -> b.product.isEmpty()
        NotSeen -> b.notSeen.isEmpty()
    }
}
