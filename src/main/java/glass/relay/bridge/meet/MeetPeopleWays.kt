/*
 * Tracks the people chapter's taps: at most one busy offer, the proposals opened here, when each
 * row was reported, and a kept fault per row. A tap passes through tapped, which takes the lock.
 * The answer comes back through doorClosed, picked, contactsSent, uploaded or seen, and each lets
 * go only if it still holds that offer. row and fault read the state against the clock.
 */
package glass.relay.bridge.meet

/**
 * What a door says to the state.
 *
 * One question (`row`) — working, answered, or still asking — and two actions (`tapped`,
 * `seen`) that turn an offer into the call it makes and remember what the phone was told.
 *
 * A land is reported once: a row already told about is not reported again.
 */
class MeetPeopleWays {
    /**
     * Offer id holding the lock; while set, every other tap returns null.
     */
    var busy: String? = null
        private set
    /**
     * Proposal ids, not offer ids. Only reset removes them.
     */
    var doors: Set<String> = emptySet()
        private set
    /**
     * Offer id to report time; it keeps the row WORKING for AWAITS_BOX_MS and stops seen from
     * repeating.
     */
    var toldAtMs: Map<String, Long> = emptyMap()
        private set
    /**
     * Offer id to cleaned fault text, shown only while the row is OPEN.
     */
    var faults: Map<String, String> = emptyMap()
        private set

    /**
     * Taps a row's door.
     *
     * Returns the call to run, or null when the row is waiting, wired, or answered — a second
     * tap never opens a second door.
     */
    fun tapped(offer: MeetOffer, current: MeetChapter?, nowMs: Long): Work? {
        if (current != MeetChapter.PEOPLE || busy != null) return null
        // A LANDED row, or one still inside its report window, gives no work.
        if (row(offer, nowMs) != Row.OPEN) return null

        // An offer with no call returns before the lock is taken, so nothing stays stuck.
        val work = work(offer) ?: return null
        busy = offer.id
        // A retry clears the old fault and report time, so the row starts fresh.
        faults = faults - offer.id
        toldAtMs = toldAtMs - offer.id
        if (work is Work.Connect) {
            doors = doors + work.proposal.id
        }
        return work
    }

    /** The door for [offer] closed; the lock lets go if it was this offer's. */
    fun doorClosed(offer: MeetOffer) {
        if (busy == offer.id) busy = null
    }

    /**
     * Tells the phone once that an account landed.
     *
     * The offer has to be an open connection whose door was opened here, not yet reported,
     * and connected according to [facts]; nothing is reported outside the people chapter.
     */
    fun seen(
        offers: List<MeetOffer>,
        facts: MeetAppsFacts,
        current: MeetChapter?,
        nowMs: Long,
    ): List<MeetEvent> {
        if (current != MeetChapter.PEOPLE) return emptyList()

        val out = ArrayList<MeetEvent>()
        for (offer in offers) {
            if (offer.kind != MeetOffer.Kind.CONNECT || offer.done) continue
            val proposal = offer.proposal ?: continue
            // Skips doors not opened here, offers already reported, and proposals the rail already
            // marks connected.
            if (proposal.id !in doors || offer.id in toldAtMs || proposal.connected) continue
            if (!proposal.isConnected(facts)) continue

            // Recording the time first means a later seen call skips this offer.
            toldAtMs = toldAtMs + (offer.id to nowMs)
            // The lock is also freed here, so a land that arrives before doorClosed still unlocks.
            if (busy == offer.id) busy = null
            out.add(MeetEvent.Connected(proposal.id))
        }
        return out
    }

    /**
     * The answer to a contacts door.
     *
     * When nothing was sent the [fault] is kept for the row; otherwise the import is reported,
     * as long as the phone is still on the people chapter.
     */
    fun contactsSent(
        offer: MeetOffer,
        sent: Boolean,
        fault: String?,
        current: MeetChapter?,
        nowMs: Long,
    ): MeetEvent? {
        // A reply for an offer that no longer holds the lock is ignored, so a late or duplicate
        // answer changes nothing.
        if (busy != offer.id) return null
        busy = null

        if (!sent) {
            keep(fault, offer.id)
            return null
        }

        // The lock is already gone, so leaving the chapter drops only the report.
        if (current != MeetChapter.PEOPLE) return null
        toldAtMs = toldAtMs + (offer.id to nowMs)
        return MeetEvent.Imported(null, MeetPeopleWire.CONTACTS_MEDIA, offer.id)
    }

    /**
     * The picker closed without a land.
     *
     * The lock lets go, so a second tap opens a second picker; a [refusal] is kept for the row.
     */
    fun picked(nothingFor: MeetOffer, refusal: String? = null) {
        // Same lock check as the other answers; a stale close does nothing.
        if (busy != nothingFor.id) return
        busy = null
        keep(refusal, nothingFor.id)
    }

    /**
     * The upload settled.
     *
     * A failed upload keeps [fault], or [uploadFailed] when there is none, on [offer]; a
     * finished one is reported for [lands].
     */
    fun uploaded(
        offer: MeetOffer,
        lands: MeetOffer,
        upload: String?,
        fault: String?,
        uploadFailed: String,
        current: MeetChapter?,
        nowMs: Long,
    ): MeetEvent? {
        if (busy != offer.id) return null
        busy = null

        val uploaded = clean(upload)
        if (uploaded == null) {
            // Only a null fault falls back to uploadFailed. A blank but non-null fault is cleaned
            // away by keep, so nothing is stored.
            keep(fault ?: uploadFailed, offer.id)
            return null
        }

        if (current != MeetChapter.PEOPLE) return null
        // The time goes on lands, not offer, so the landing row is the one that shows WORKING.
        toldAtMs = toldAtMs + (lands.id to nowMs)
        return MeetEvent.Imported(uploaded, MeetPeopleWire.FILE_MEDIA, lands.id)
    }

    /** What's true of the row right now, against the rail's answers. */
    fun row(offer: MeetOffer, nowMs: Long): Row = when {
        // Order matters: a land beats the lock, and the lock beats the report window.
        offer.done -> Row.LANDED
        offer.proposal?.connected == true -> Row.LANDED
        busy == offer.id -> Row.WORKING
        // For example, a row reported at 10_000 gives a gap of 29_999 at 39_999, which is WORKING;
        // at 40_000 it is OPEN again.
        toldAtMs[offer.id]?.let { nowMs - it < AWAITS_BOX_MS } == true -> Row.WORKING
        else -> Row.OPEN
    }

    /** The kept fault for the row; only an open row has one to show. */
    fun fault(offer: MeetOffer, nowMs: Long): String? =
        if (row(offer, nowMs) == Row.OPEN) faults[offer.id] else null

    /** The first fault among [offers]. */
    fun fault(offers: List<MeetOffer>, nowMs: Long): String? =
        offers.firstNotNullOfOrNull { fault(it, nowMs) }

    /** A fresh meeting. */
    fun reset() {
        busy = null
        doors = emptySet()
        toldAtMs = emptyMap()
        faults = emptyMap()
    }

    /**
     * The sets and maps are only replaced and never changed in place, so the copy can share them.
     */
    fun copy(): MeetPeopleWays {
        val ways = MeetPeopleWays()
        ways.busy = busy
        ways.doors = doors
        ways.toldAtMs = toldAtMs
        ways.faults = faults
        return ways
    }

    /**
     * Null or blank text stores nothing and leaves any earlier fault in place.
     */
    private fun keep(fault: String?, rowId: String) {
        clean(fault)?.let { faults = faults + (rowId to it) }
    }

    /** What the state tells the phone to do for a tapped offer. */
    sealed class Work {
        data class Connect(val proposal: MeetProposal) : Work()
        data object Contacts : Work()
        data object File : Work()
    }

    enum class Row {
        OPEN,
        WORKING,
        LANDED,
    }

    override fun equals(other: Any?): Boolean =
        other is MeetPeopleWays && other.parts() == parts()

    override fun hashCode(): Int = parts().hashCode()

    override fun toString(): String =
        "MeetPeopleWays(busy=$busy, doors=$doors, told=$toldAtMs, faults=$faults)"

    companion object {
        /** How long a reported row keeps showing as working. */
        const val AWAITS_BOX_MS = 30_000L

        /**
         * Picks the call an offer asks for.
         *
         * A connection is only a door when its proposal routes through Composio.
         */
        fun work(offer: MeetOffer): Work? = when (offer.kind) {
            // A connection with no proposal, or with another route, gives null, so it can never be
            // tapped.
            MeetOffer.Kind.CONNECT -> offer.proposal
                ?.takeIf { it.route is MeetProposal.Route.Composio }
                ?.let { Work.Connect(it) }
            MeetOffer.Kind.CONTACTS -> Work.Contacts
            MeetOffer.Kind.FILE -> Work.File
            MeetOffer.Kind.TALK,
            MeetOffer.Kind.PHOTO,
            MeetOffer.Kind.CAMERA,
            MeetOffer.Kind.GLASSES,
            -> null
        }
    }

    private fun parts(): List<Any?> =
        listOf(busy, doors, toldAtMs, faults)
}
