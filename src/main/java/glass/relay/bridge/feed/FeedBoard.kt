package glass.relay.bridge.feed

import glass.relay.bridge.conversation.ApprovalRequest
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.JobFeedEntry
import glass.relay.bridge.jobs.SessionFeed
import org.json.JSONObject

/**
 * The feed on screen: what asks for a person, what is still running, and finished history, together with the
 * paging mark, the read state and the newest line held for each card.
 */
data class FeedBoard(val needsYou: List<FeedItem> = emptyList(),
                              val running: List<FeedItem> = emptyList(),
                              val history: List<FeedItem> = emptyList(),
                              val next: String? = null,
                              val unreached: List<String> = emptyList(),
                              val read: FeedRead = FeedRead.Reading,
                              val notices: Map<String, FeedRefusal> = emptyMap(),
                              private val newestCards: Map<String, CardLine> = emptyMap(),
                              /** The phone's own finished list, set when the phone draws the feed itself; null otherwise. */
                              val phone: PhoneFeed? = null) {

    /** The read phase of the box's own feed. */
    val phase: FeedPhase
        get() = FeedPhase.of(items, read, unreached)

    /** Every finished card a row could open, followed by the phone's own finished cards. */
    val doneCards: List<DoneCard>
        get() = items.mapNotNull { it.done } + (phone?.done.orEmpty())

    /**
     * The box's cards come before the phone's, so a shared id resolves to the box's card.
     */
    fun doneCard(id: String): DoneCard? = doneCards.firstOrNull { it.id == id }

    /** Every row on the board: what asks first, then what is running, then the finished history in order. */
    val items: List<FeedItem>
        get() = needsYou + running + FeedItem.ordered(history)

    /**
     * Whether more finished history can be paged in: the phone's own answer while it draws the feed, otherwise
     * whether there is a next mark.
     */
    val hasMore: Boolean get() = phone?.more ?: (next != null)

    /** The newest line held for a card, or null when none is held. */
    fun newestCard(id: String): CardLine? = newestCards[id]

    /** What is drawn: the box's own rows, or rows built from the phone's sources while the phone draws the feed. */
    fun drawn(approvals: List<ApprovalRequest>, sessions: List<AgentSession>, live: Map<String, List<SessionFeed.Line>>): Pair<List<FeedItem>, FeedPhase> = phone?.let {
        val slots = FeedSource.phone(approvals, sessions, live, it.done)
        slots to FeedPhase.of(slots, it.read)
    } ?: (items to phase)

    /** The agents that are away, listed off the same rows the feed draws. */
    fun jobEntries(sessions: List<AgentSession> = emptyList()): List<JobFeedEntry> {
        // While the phone draws, rows come only from sessions and its finished cards, since
        // approvals and live lines are passed empty.
        val slots = phone?.let { FeedSource.phone(emptyList(), sessions, emptyMap(), it.done) } ?: items
        return slots.filter { it.kind == FeedItem.Kind.HandedOff }.mapNotNull { row ->
            val agent = row.opens as? FeedItem.Opens.Session ?: return@mapNotNull null
            // Rows without a rowID are skipped.
            JobFeedEntry(agent.rowID ?: return@mapNotNull null, row.title,
                    row.now ?: if (row.web != null) "On the web" else null,
                    row.startedAtMs, row.status == FeedItem.Status.Asking,
                    row.unreachable, row.thumbnailJob)
        }
    }

    /** Clear the box's rows, mark the feed read and switch to the phone's own finished list. */
    fun boxHasNoFeed(): FeedBoard = emptyList<FeedItem>().let { empty ->
        copy(needsYou = empty, running = empty, history = empty, next = null, unreached = emptyList(),
                read = FeedRead.Read, phone = phone ?: PhoneFeed())
    }

    /** Append another page of the phone's finished cards, skipping any already held. */
    fun phoneDoneMore(page: DonePage): FeedBoard = copy(
            phone = phone?.let { held ->
                held.copy(done = held.done + page.cards.filter { card -> held.done.none { it.id == card.id } },
                        more = page.more)
            })

    /** Replace the phone's finished cards with a first page, marked read. */
    fun phoneDone(page: DonePage): FeedBoard = copy(phone = phone?.let { PhoneFeed(page.cards, page.more, FeedRead.Read) })

    /** Set the read state of the phone's finished list. */
    fun phoneDone(read: FeedRead): FeedBoard = copy(phone = phone?.copy(read = read))

    /** Set the read state of the box's feed. */
    fun reading(read: FeedRead): FeedBoard = copy(read = read)

    /** Forget one finished card, from history and from the phone's list. */
    fun forget(doneID: String): FeedBoard = copy(
            history = history.filterNot { it.done?.id == doneID || it.opens == FeedItem.Opens.Done(doneID) },
            phone = phone?.copy(done = phone.done.filter { it.id != doneID }))

    /** The first page read back in full: replaces the rows and the paging state. */
    fun first(page: FeedPage): FeedBoard {
        // The board is threaded through the loop so each ask's line is remembered before the next
        // ask is checked.
        var board = this
        var kept = needsYou
        // A section the page could not reach keeps what is on screen; otherwise each ask is checked against the
        // newest card line held.
        if (!page.unreached.contains(FeedItem.Kind.NeedsYou.wire)) {
            val fresh = ArrayList<FeedItem>()
            for (item in page.needsYou) {
                val (held, row) = board.newest(item)
                board = held
                if (row != null) {
                    fresh.add(row)
                }
            }
            kept = fresh
        }
        // Reading the box's first page drops the phone's list, and held notices and card lines
        // survive.
        return board.copy(
                needsYou = kept,
                running = if (page.unreached.contains(FeedItem.Kind.HandedOff.wire)) running else page.running,
                history = page.items,
                next = page.next,
                unreached = page.unreached,
                read = FeedRead.Read,
                phone = null)
    }

    /** A further page of history; rows already held are skipped. */
    fun more(page: FeedPage): FeedBoard {
        val have = history.map { it.id }.toSet()
        // next is replaced even when null, which ends paging while the phone is not drawing.
        return copy(history = history + page.items.filterNot { it.id in have }, next = page.next)
    }

    /** Apply one live feed event, or leave the board standing when the event is unknown or incomplete. */
    fun apply(event: JSONObject?): FeedBoard {
        event ?: return this
        return when (event.opt("op") as? String) {
            "upsert" -> FeedItem.decode(event.opt("item") as? JSONObject)?.let { upsert(it) } ?: this
            "remove" -> (event.opt("id") as? String)?.let { id ->
                copy(needsYou = needsYou.filterNot { it.id == id },
                        running = running.filterNot { it.id == id },
                        history = history.filterNot { it.id == id })
            } ?: this
            else -> this
        }
    }

    /** Place one row by the section its kind now belongs to, replacing it in place when it is already on screen. */
    fun upsert(item: FeedItem): FeedBoard {
        // Any notice kept for this row is dropped.
        val board = copy(notices = notices - item.id)
        // An ask is checked against the newest card line held; one that should not be shown is taken off.
        val (head, placed) = if (item.kind == FeedItem.Kind.NeedsYou) {
            // When the ask should not show, it is taken off needsYou only and the other sections
            // are left as they are.
            board.newest(item).let { it.first to (it.second ?: return it.first.copy(needsYou = it.first.needsYou.filterNot { row -> row.id == item.id })) }
        } else {
            board to item
        }
        // Exactly one section matches, so one call places the row and the other two remove it,
        // which moves a row whose kind changed.
        val section = section(placed.kind)
        return head.copy(
                needsYou = head.upsertPlace(placed, head.needsYou, section == 0),
                running = head.upsertPlace(placed, head.running, section == 1),
                history = head.upsertPlace(placed, head.history, section == 2)
        )
    }

    /**
     * One section's version of the row: replaced in place when it belongs here, pulled out when it has moved on, and
     * landed by when-it-happened when it is arriving new.
     */
    private fun upsertPlace(item: FeedItem, list: List<FeedItem>, inSection: Boolean): List<FeedItem> {
        if (!inSection) {
            return list.filterNot { it.id == item.id }
        }
        val at = list.indexOfFirst { it.id == item.id }
        if (at >= 0) {
            // A row already present keeps its position even when its atMs changed.
            return list.toMutableList().also { it[at] = item }
        }
        // Sections are kept newest first by atMs, and a missing atMs counts as 0. For atMs 30, 20,
        // 10, a new row at 20 lands at index 2, after the equal one.
        val place = list.indexOfFirst { (it.atMs ?: 0L) < (item.atMs ?: 0L) }.let { if (it < 0) list.size else it }
        return list.toMutableList().also { it.add(place, item) }
    }

    /** Fold a live card line in without waiting for the feed row to be re-read. */
    fun apply(card: CardLine): FeedBoard {
        // A line no newer than the one held changes nothing.
        if (card.rev <= (newestCards[card.id]?.rev ?: 0L)) {
            return this
        }
        val board = remember(card)
        val at = board.needsYou.indexOfFirst { it.cardLine?.id == card.id }
        // The line is remembered even when no row shows it. Only the first ask carrying that card
        // is touched, and only when its own line is older.
        if (at < 0 || card.rev <= (board.needsYou[at].cardLine?.rev ?: 0L)) {
            return board
        }
        val lines = board.needsYou.toMutableList()
        if (card.waitsOnPerson) {
            lines[at] = lines[at].with(card)
        } else {
            // The card no longer waits on a person, so its row leaves.
            lines.removeAt(at)
        }
        return board.copy(needsYou = lines)
    }

    /**
     * Apply the result of an action on a row, keeping a notice when it did not land.
     *
     * Returns whether a notice was kept.
     */
    fun acted(result: FeedResult, on: String?): Pair<FeedBoard, Boolean> {
        val id = result.item?.id ?: on
        // The upsert runs first because upsert drops the row's notice. Adding the notice
        // afterwards keeps it.
        val opened = result.item?.let { upsert(it) } ?: this
        // A failure with no id to key on keeps no notice and reports false.
        if (!result.ok && id != null) {
            return opened.copy(notices = opened.notices + (id to FeedRefusal.of(result.code))) to true
        }
        return opened to false
    }

    /**
     * The when is exhaustive, so a new Kind must be given a section here.
     */
    private fun section(kind: FeedItem.Kind): Int = when (kind) {
        FeedItem.Kind.NeedsYou -> 0
        FeedItem.Kind.HandedOff -> 1
        FeedItem.Kind.Done, FeedItem.Kind.WokeUp, FeedItem.Kind.Idea -> 2
    }

    /**
     * A row stamped with the newest card line this device holds, and the board that remembers the row's own line.
     *
     * The row is null when its card no longer waits on a person.
     */
    private fun newest(item: FeedItem): Pair<FeedBoard, FeedItem?> {
        val card = item.cardLine ?: return this to item
        val held = newestCards[card.id]
        // A strictly newer held line wins over the row's own line, and the board is left
        // unchanged.
        if (held != null && held.rev > card.rev) {
            return this to held.takeIf { it.waitsOnPerson }?.let { item.with(it) }
        }
        val board = remember(card)
        // The row is dropped only when the line carries a card that no longer waits; a line with a
        // null card keeps the row.
        return board to item.takeUnless { card.card != null && !card.waitsOnPerson }
    }

    /** Keep a card line, dropping the lowest sequence numbers beyond the cap. */
    private fun remember(card: CardLine): FeedBoard {
        // A missing entry counts as rev 0, so a line with rev 0 or below is never kept.
        if (card.rev <= (newestCards[card.id]?.rev ?: 0L)) {
            return this
        }
        val merged = newestCards + (card.id to card)
        if (merged.size <= CARDS_KEPT) {
            return copy(newestCards = merged)
        }
        // Cards are ranked by seq, not by rev, and the card just added is ranked too, so it is
        // itself dropped when its seq is the lowest. With 257 cards held, the one with the lowest
        // seq goes.
        val drop = merged.values.sortedBy { it.seq }.take(merged.size - CARDS_KEPT).map { it.id }.toSet()
        return copy(newestCards = merged - drop)
    }

    companion object {
        /** How many cards' newest lines are kept. */
        const val CARDS_KEPT: Int = 256
    }
}
