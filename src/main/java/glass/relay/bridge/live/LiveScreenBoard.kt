package glass.relay.bridge.live

/**
 * The open live cards, one per job, carried forward from snapshot to snapshot.
 * At most [CAPACITY] cards are held; past that [trim] drops one.
 */
class LiveScreenBoard private constructor(
    /** Oldest first: cards are appended in arrival order and only [trim] removes from the middle. */
    private val held: MutableList<LiveScreenCard>,
    private var seen: Int,
) {
    /** A board that has watched nothing yet. */
    constructor() : this(mutableListOf(), seen = 0)

    /** The open cards, oldest first. */
    val cards: List<LiveScreenCard> get() = held.toList()

    /** A copy of this board that later changes to this one don't reach. */
    fun snapshot(): LiveScreenBoard = LiveScreenBoard(held.toMutableList(), seen)

    /**
     * Folds one update into the board. An update for an ended card, or one
     * older than the card, changes nothing. An update for an unknown job opens
     * a new live card only when it has a screen and hasn't ended.
     */
    fun apply(u: LiveScreenUpdate, anchor: String?) {
        // Each job has at most one card, because a new card opens only when this search finds
        // none.
        val i = held.indexOfFirst { it.job == u.job }
        if (i >= 0) {
            val card = held[i]
            // A finished card holds what it last had; an older update is stale.
            if (card.isEnded || u.updatedAt < card.updatedAt) return
            // A terminal state ends the card; otherwise a missing screen rests it and a present
            // one makes it live, so a resting card can go live again.
            val phase = when {
                u.state.isTerminal -> LiveScreenCard.Phase.Ended(u.state)
                u.screen == null -> LiveScreenCard.Phase.Resting
                else -> LiveScreenCard.Phase.Live
            }
            held[i] = card.copy(
                // Without a new screen the card keeps the place it last had.
                place = u.screen ?: card.place,
                phase = phase,
                updatedAt = u.updatedAt,
            )
        } else {
            val screen = u.screen
            if (screen != null && !u.state.isTerminal) {
                // seen only grows, so each card's order is unique and is never reused after trim;
                // the first card gets 1.
                seen++
                held.add(LiveScreenCard(u.job, screen, LiveScreenCard.Phase.Live, anchor, u.updatedAt, seen))
                trim()
            }
        }
    }

    /**
     * Folds one snapshot's updates in, and — when the snapshot is not
     * [truncated] — ends every card it didn't name.
     */
    fun apply(snapshot: List<LiveScreenUpdate>, truncated: Boolean, anchor: String?) {
        for (update in snapshot) apply(update, anchor)
        if (!truncated) {
            // A job named here counts as present even when its update was stale or ignored, so its
            // card is not ended by absence.
            val live = snapshot.map { it.job }.toSet()
            for (i in held.indices) {
                val card = held[i]
                // A null state records that the job left a full snapshot with no known ending; its
                // status reads as Unknown.
                if (!card.isEnded && card.job !in live) held[i] = card.copy(phase = LiveScreenCard.Phase.Ended(null))
            }
        }
    }

    /** The job of the most recently opened live card, or `null` when none is live. */
    val watched: String?
        get() = held.filter { it.isLive }.maxByOrNull { it.order }?.job

    /** Whether the browser shows at the foot: true when no card is live. */
    val footBrowserShows: Boolean
        get() = held.none { it.isLive }

    /** The cards anchored to [row], in arrival order. */
    fun cardsUnder(row: String): List<LiveScreenCard> =
        held.filter { it.anchor == row }.sortedBy { it.order }

    /** The cards whose anchor is none of [rows], in arrival order. */
    fun cardsAtFoot(rows: List<String>): List<LiveScreenCard> {
        val matched = rows.toSet()
        return held.filter { it.anchor == null || it.anchor !in matched }.sortedBy { it.order }
    }

    private fun trim() {
        while (held.size > CAPACITY) {
            // The oldest ended card goes first; with none ended, the oldest card goes.
            val victim = held.withIndex()
                .filter { it.value.isEnded }
                .minByOrNull { it.value.order }
                ?.index ?: 0
            // Index 0 holds the lowest order because cards are appended in order. With five cards
            // and none ended, the first one opened is dropped even if it is live.
            held.removeAt(victim)
        }
    }

    override fun equals(other: Any?): Boolean =
        other is LiveScreenBoard && other.held == held && other.seen == seen

    override fun hashCode(): Int = held.hashCode() * 31 + seen

    companion object {
        /** The most cards the board holds. */
        const val CAPACITY = 4

        const val EVERY_MS = 2000L
    }
}
