package glass.relay.bridge.jobs

// A finished job, as the answering computer reports it.
data class DoneCard(
    val session: String,                    // ⟵ match key, together with `computer`
    val computer: String = "",
    val title: String? = null,
    val outcome: DoneOutcome = DoneOutcome.Unknown,
    val finished: Long = 0L,
    val summary: String? = null,
    val delivered: String? = null,          // ⟵ the hero line: what was delivered
    val links: List<DoneLink> = emptyList(),
    val notDone: String? = null,            // ⟵ the honest caveat
    val needsYou: String? = null,           // ⟵ the handoff to the user
    val id: String = "",
    val runtime: String? = null,
    val asked: String? = null,
    val report: String? = null,
    val started: Long = 0L,
    val steps: Int = 0,
    val film: DoneFilm? = null,
) {
    /**
     * Links split on the delivered flag, so deliveredLinks and mentionedLinks together hold every
     * link exactly once.
     */
    val deliveredLinks: List<DoneLink> get() = links.filter { it.delivered }

    // The row key is `computer/session`, because the same session name can exist
    // on another computer. Without a computer it is the session alone.
    val rowID: String get() = if (computer.isEmpty()) session else "$computer/$session"

    val mentionedLinks: List<DoneLink> get() = links.filter { !it.delivered }

    /**
     * Only null is checked, so an empty delivered string still counts as a deliverable.
     */
    val hasDeliverable: Boolean get() = delivered != null || deliveredLinks.isNotEmpty()
}
