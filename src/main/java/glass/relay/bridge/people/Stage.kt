package glass.relay.bridge.people

/**
 * Where a person is in the thing being done for them.
 */
enum class Stage(val wire: String) {
    NEW("new"),
    CONTACTED("contacted"),
    TALKING("talking"),
    DEMO("demo"),
    CUSTOMER("customer"),
    LOST("lost");

    /** True only for [LOST]. */
    val foldsShut: Boolean get() = this == LOST

    /**
     * Matching is exact and case-sensitive, and a null wire matches no stage.
     */
    companion object {
        /** Null for a wire value no stage has. */
        fun of(wire: String?): Stage? = entries.firstOrNull { it.wire == wire }
    }
}
