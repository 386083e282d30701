package glass.relay.bridge.diagnostics

/**
 * A small field value, wire-shaped.
 */
sealed class AppEventValue {
    /** Whole quantities — a delta, a count. */
    data class Whole(val value: Long) : AppEventValue()

    /** Fractional quantities. */
    data class Num(val value: Double) : AppEventValue()

    data class Flag(val on: Boolean) : AppEventValue()

    /** Reference-shaped text. */
    data class Id(val raw: String) : AppEventValue()

    /**
     * Factories return the base type, so inferred locals stay [AppEventValue].
     */
    companion object {
        fun flag(on: Boolean): AppEventValue = Flag(on)

        fun id(raw: String): AppEventValue = Id(raw)

        /**
         * Int widens to Long without loss, so every count becomes a [Whole].
         */
        fun count(n: Int): AppEventValue = Whole(n.toLong())
    }
}
