package glass.relay.bridge.people

/**
 * The chip above a contact line, graded by whether its value is confirmed and what its
 * proposal spells.
 */
sealed class ProposalChip {

    /** Confirmed, and the proposal agrees or is absent: the calm chip that needs no word. */
    data object Confirmed : ProposalChip()

    /** Confirmed, but the proposal spells a different word, which the chip carries. */
    data class Suggests(val word: String) : ProposalChip()

    /** Not confirmed yet: the one chip that earns its first glance in colour. */
    data object Proposed : ProposalChip()

    companion object {

        /**
         * Grades one corner. Only a confirmed value can be outvoted by its proposal spelling a
         * word: an unconfirmed value is a placeholder, not a verdict, and a spelling equal to
         * the word shown is the value agreeing with itself.
         */
        fun of(confirmed: Boolean, value: String, proposal: String?): ProposalChip {
            // This is checked before the proposal is read, so an unconfirmed corner is Proposed
            // whatever its proposal spells.
            if (!confirmed) return Proposed
            val spoken = CrmWire.nonEmpty(proposal)
            // The match is exact and case-sensitive. A value of "won" with a proposal of "Won"
            // yields Suggests("Won").
            return if (spoken == null || spoken == value) Confirmed else Suggests(spoken)
        }

        /** The stage corner of a lead's card, graded against the same card's proposal. */
        fun stage(card: LeadCard): ProposalChip =
            of(confirmed = card.stageConfirmed, value = card.stage, proposal = card.proposed?.stage)

        /** The temp corner of a lead's card, graded against the same card's proposal. */
        fun temp(card: LeadCard): ProposalChip =
            of(confirmed = card.tempConfirmed, value = card.temp, proposal = card.proposed?.temp)
    }
}
