package glass.relay.bridge.accounts

/** One rendered plan line: the plan plus its display texts. */
data class ClaudePlanLine(
    val plan: ClaudePlan,
    /** "Plan #N"; localizable. */
    val name: Said,
    /** Ready/In-use/Limited; localizable. */
    val status: Said,
    /** True when this plan can be removed on its own. */
    val canRemove: Boolean,
) {
    /**
     * Lines key on the wire id, not on their "Plan #N" position.
     */
    val id: String get() = plan.id
}
