package glass.relay.bridge.meet

/**
 * The money surface: what an offer is called, the line spoken about it,
 * and whether its finance door opens.
 */
object MeetFinance {
    /** Which door a proposal opens. */
    fun door(offer: MeetOffer): MeetFinanceDoor? = offer.proposal?.let { MeetFinanceDoor.of(it) }

    /**
     * The offer's own title first, otherwise its door's title, otherwise
     * the proposal's name, otherwise the offer's id.
     */
    fun title(offer: MeetOffer, words: MeetFinanceWords): String {
        // Only an empty title falls through; a title of spaces is returned as is.
        if (offer.title.isNotEmpty()) return offer.title
        val door = door(offer)
        if (door != null) return door.title(words)
        return offer.proposal?.name ?: offer.id
    }

    /**
     * The proof's line, else the offer's own reason, else the proposal's
     * trimmed reason when it is not blank.
     */
    fun line(offer: MeetOffer, proof: MeetProof?): String? =
        when {
            proof != null -> proof.line

            // The offer's reason is used untrimmed, unlike the proposal's.
            offer.why.isNotEmpty() -> offer.why

            else -> offer.proposal?.reason
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }

    /** Whether the box ended DONE or any proof covers the finance chapter. */
    fun achieved(
        boxEnded: MeetOutcome?,
        proofs: List<MeetProof>,
    ): Boolean = boxEnded == MeetOutcome.DONE ||
        proofs.any { it.chapter == MeetChapter.FINANCE }

    fun outcome(
        declined: Boolean,
        proofs: List<MeetProof>,
        boxEnded: MeetOutcome?,
    ): MeetOutcome = MeetLife.outcome(declined, achieved(null, proofs), boxEnded)

    /**
     * Whether this finance need may open its door, with the proposal
     * [MeetDoors] opens and the door it leads to.
     */
    fun opens(
        need: MeetNeed,
        doors: MeetDoors,
        current: MeetChapter?,
        card: MeetFinanceCard?,
    ): Pair<MeetProposal, MeetFinanceDoor>? {
        if (need.chapter != MeetChapter.FINANCE) return null
        val proposal = need.proposal ?: return null
        val door = MeetFinanceDoor.of(proposal) ?: return null
        // With no card, the doors see an empty offer list.
        val opened = doors.opens(need, MeetChapter.FINANCE, current, card?.offers ?: emptyList()) ?: return null
        return opened to door
    }

    /** The title, the line when there is one, and the row's connection word, joined. */
    fun spoken(
        offer: MeetOffer,
        row: MeetDoors.Row,
        proof: MeetProof?,
        words: MeetFinanceWords,
    ): String =
        buildList {
            add(title(offer, words))
            line(offer, proof)?.let { add(it) }
            when (row) {
                MeetDoors.Row.CONNECTED -> add(words.connected)
                MeetDoors.Row.OPENING -> add(words.connecting)
                // A closed row adds no connection word.
                MeetDoors.Row.CLOSED -> Unit
            }
        }.joinToString(", ")

    /** The connect action's label. */
    fun connectWord(words: MeetFinanceWords): String = words.connect
}
