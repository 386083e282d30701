package glass.relay.bridge.people

import kotlin.collections.emptyList
import org.json.JSONObject

data class LeadCard(
    val temp: String,
    val tempBy: String = "owner",
    val tempConfirmed: Boolean = true,
    val stage: String,
    val stageBy: String = "owner",
    val stageConfirmed: Boolean = true,
    val stageAt: Long? = null,
    val proposed: Proposal? = null,
    val source: String = "",         // "" | instagram_dm | owner | csv:<list name> | anything else
    val nextStep: String = "",
    val nextDue: String? = null,
    val nextBy: String = "",
    val deal: Deal? = null,
    val consent: Consent? = null,
    val language: String = "",
    val lists: List<NamedList> = emptyList(),
) {
    data class Proposal(
        val stage: String? = null,
        val temp: String? = null,
        val reason: String = "",
        val evidence: List<String> = emptyList(),
        val at: Long? = null,
    )

    data class NamedList(val id: String, val name: String)

    /**
     * Compares against the wire string, so a temp in any other spelling or case is not cold.
     */
    val isCold: Boolean
        get() = temp == Temperature.COLD.wire

    /**
     * The reason of the proposal this card carries, or null when both the
     * stage and the temperature are already confirmed or the reason is empty.
     */
    val reason: String?
        get() {
            val hasConfirmedStage = ProposalChip.stage(this) == ProposalChip.Confirmed
            val hasConfirmedTemp = ProposalChip.temp(this) == ProposalChip.Confirmed
            // One unconfirmed part is enough to keep the reason; it is hidden only when both stage
            // and temperature are confirmed.
            if (hasConfirmedStage && hasConfirmedTemp) return null
            return CrmWire.nonEmpty(proposed?.reason)
        }

    /**
     * Where this contact came from, as the card words it. Null when the
     * source field is empty or blank.
     */
    val sourceLine: SourceLine?
        get() {
            // Trimming first lets a whitespace-only source count as empty and " owner " still
            // match.
            val src = source.trim()
            if (src.isEmpty()) return null
            if (src == "instagram_dm")
                return SourceLine.InstagramMessage
            if (src == "owner")
                return SourceLine.AddedByYou
            if (src.startsWith("csv:"))
                // Drops the 4-character prefix, so "csv:Spring fair" names the list "Spring fair";
                // a bare "csv:" gives an empty name.
                return SourceLine.FromList(src.drop(4))
            // Unknown but present: show the raw value rather than dropping it.
            return SourceLine.Text(src)
        }

    sealed class SourceLine {
        /** The contact came in through an Instagram direct message. */
        data object InstagramMessage : SourceLine()

        /** The owner added this contact by hand. */
        data object AddedByYou : SourceLine()

        /** The contact was imported from a list; the name is what follows `csv:`. */
        data class FromList(val name: String) : SourceLine()

        /** A source kind this build doesn't know. Shown, not swallowed. */
        data class Text(val text: String) : SourceLine()
    }

    companion object {
        fun decode(v: Any?): LeadCard {
            val o = PeopleJson.obj(v)
            val proposed = o.optJSONObject("proposed")
            // Missing fields read as an owner-set, confirmed card: temp falls back to "warm" and
            // stage to "new".
            return LeadCard(
                temp = PeopleJson.strOr(o, "temp", "warm"),
                tempBy = PeopleJson.strOr(o, "temp_by", "owner"),
                tempConfirmed = PeopleJson.bool(o, "temp_confirmed", true),
                stage = PeopleJson.strOr(o, "stage", "new"),
                stageBy = PeopleJson.strOr(o, "stage_by", "owner"),
                stageConfirmed = PeopleJson.bool(o, "stage_confirmed", true),
                stageAt = PeopleJson.dateLoose(o, "stage_at"),
                proposed = proposed?.let {
                    Proposal(
                        stage = PeopleJson.strNonEmpty(it, "stage"),
                        temp = PeopleJson.strNonEmpty(it, "temp"),
                        reason = PeopleJson.strOr(it, "reason"),
                        evidence = PeopleJson.list(it, "evidence") { e -> e as? String ?: throw Unreadable() },
                        at = PeopleJson.dateLoose(it, "at"),
                    )
                },
                source = PeopleJson.strOr(o, "source"),
                nextStep = PeopleJson.strOr(o, "next_step"),
                nextDue = PeopleJson.strNonEmpty(o, "next_due"),
                nextBy = PeopleJson.strOr(o, "next_by"),
                deal = o.optJSONObject("deal")?.let { Deal.decode(it) },
                consent = o.optJSONObject("consent")?.let { Consent.decode(it) },
                language = PeopleJson.strOr(o, "language"),
                lists = PeopleJson.list(o, "lists") { item ->
                    val e = PeopleJson.obj(item)
                    // The id has no fallback, unlike the name, which may be empty.
                    NamedList(PeopleJson.str(e, "id"), PeopleJson.strOr(e, "name"))
                },
            )
        }
    }
}
