/*
 * Immutable record that pairs proposals with proof lines. told queues a proposal that is not yet
 * known, and place files each proof under the proposal it names or under the head of that queue.
 */
package glass.relay.bridge.meet

data class MeetAppsProofs(
    val rows: Map<String, String> = emptyMap(),
    val loose: String? = null,
    val unproven: List<String> = emptyList(),
) {
    val landed: Boolean get() = rows.isNotEmpty() || loose != null

    fun told(proposal: String): MeetAppsProofs =
        if (proposal in rows || proposal in unproven) this else copy(unproven = unproven + proposal)

    fun place(proof: MeetProof): MeetAppsProofs = when {
        proof.proposal != null -> copy(
            rows = rows + (proof.proposal to proof.line),
            unproven = unproven.filterNot { it == proof.proposal },
        )
        // A proof that names no proposal goes to the oldest queued proposal. With nothing queued,
        // it overwrites loose.
        unproven.isNotEmpty() -> copy(
            rows = rows + (unproven.first() to proof.line),
            unproven = unproven.drop(1),
        )
        else -> copy(loose = proof.line)
    }
}
