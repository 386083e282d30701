package glass.relay.bridge.work

import glass.relay.bridge.conversation.ApprovalRequest
import glass.relay.bridge.feed.FeedDay
import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.jobs.WorkList
import glass.relay.bridge.jobs.jobRowID
import java.time.Instant

/** Lays the work board out into its regions. Without a board, or with one that
 *  carries no `at`, only the needs-you asks, the handed-off cards and today's
 *  finishes are filled. */
fun WorkList.Companion.layout(
    work: WorkBoardState?,
    feed: List<FeedItem>,
    approvals: List<ApprovalRequest> = emptyList(),
    hasMore: Boolean = false,
    nowMs: Long = System.currentTimeMillis(),
    zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
): WorkLayout {
    val questions = feed.filter { it.kind == glass.relay.bridge.feed.FeedItem.Kind.NeedsYou }
    val events = feed.filter {
        it.kind == glass.relay.bridge.feed.FeedItem.Kind.Done ||
            it.kind == glass.relay.bridge.feed.FeedItem.Kind.WokeUp ||
            it.kind == glass.relay.bridge.feed.FeedItem.Kind.Idea
    }
    // This collects the ids of events drawn in done, ideas or overnight, and feeds seenWholly.
    val catchUpIds = HashSet<String>()

    // This yields null whenever there is no board, so rows built without one carry no proposal.
    fun sentForYou(job: WorkJob): WorkProposal? {
        return WorkWords.sentForYou(job.id, work ?: return null, nowMs)
    }

    val working = mutableListOf<WorkLayout.Working>()
    val ready = mutableListOf<WorkLayout.Ready>()
    val done = mutableListOf<WorkLayout.Done>()
    // The at check also proves work is non-null, which lets board be used without further checks.
    val items: List<WorkLayout.Item> = if (work?.at != null) {
        val board = work
        // Asks that no session owns come first.
        val jobsInOrder = board.jobs.values.sortedWith(WorkWords.ranked)
        val items = mutableListOf<WorkLayout.Item>()
        val rowedAsks = HashSet<String>()
        for (ask in questions) {
            if (WorkListRules.owner(ask, jobsInOrder) == null) {
                items.add(WorkLayout.Item.Ask(ask, null))
                rowedAsks.add(ask.id)
            }
        }
        // Live approvals become asks unless the feed already carries the same
        // request, by id or by card; one whose session is on the board sits
        // under that session.
        val feedCards = questions.mapNotNull { it.cardLine?.id }.toSet()
        val feedIds = questions.map { it.id }.toSet()
        // Approvals become items with the id "approval.<id>" further down, so a feed ask with that
        // id is the same request and the approval is dropped here.
        val liveAsks = approvals.filterNot {
            feedIds.contains("approval.${it.id}") || it.card != null && feedCards.contains(it.card)
        }
        val ownedApproval = mutableMapOf<String, MutableList<glass.relay.bridge.feed.FeedItem>>()
        for (approval in liveAsks) {
            val asToJob = glass.relay.bridge.feed.FeedItem(
                "approval.${approval.id}",
                glass.relay.bridge.feed.FeedItem.Kind.NeedsYou,
                glass.relay.bridge.feed.FeedItem.Status.Asking,
                null,
                WorkWords.words(approval.summary) ?: "",
                opens = glass.relay.bridge.feed.FeedItem.Opens.Approval(approval.id),
            )
            // An approval whose session is not on the board is appended as an unowned ask, after
            // the unowned feed asks.
            if (jobsInOrder.any { it.id == approval.sessionId }) ownedApproval
                .getOrPut(approval.sessionId) { mutableListOf() }.add(asToJob)
            else items.add(WorkLayout.Item.Ask(asToJob, null))
        }
        for (job in jobsInOrder) {
            // Only waiting jobs, and jobs that own a live approval, get rows in items. Other
            // sections are laid out in the loops below.
            if (job.section != "waiting" && ownedApproval[job.id] == null) continue
            var rendered = false
            for (approval in ownedApproval[job.id] ?: emptyList()) {
                items.add(WorkLayout.Item.Ask(approval, job))
                rendered = true
            }
            // Feed questions this session owns sit under it.
            for (ask in questions) {
                // rowedAsks makes the first job in rank order that owns an ask take it. An ask is
                // never drawn twice, and asks already rowed as unowned are skipped.
                if (!rowedAsks.contains(ask.id) && WorkListRules.owner(ask, listOf(job)) != null) {
                    items.add(WorkLayout.Item.Ask(ask, job))
                    rowedAsks.add(ask.id)
                    rendered = true
                }
            }
            // A session waiting on you with no ask drawn shows its own question.
            if (!rendered && job.state == "waiting_you" && WorkWords.words(job.question) != null) {
                items.add(WorkLayout.Item.Question(job))
            }
            val proposal = job.proposal?.let(board.proposals::get)
            // Only a waiting job shows its proposal inline. An open proposal on a job in another
            // section is picked up by the leftBehind pass instead.
            if (job.section == "waiting" && proposal != null && proposal.state == "open") {
                items.add(WorkLayout.Item.Proposal(proposal, job))
            }
        }
        // Open proposals not yet shown follow, ordered by the best rank among
        // their sources, then by creation time, then by id.
        val shown = items.mapNotNull { (it as? WorkLayout.Item.Proposal)?.proposal?.id }.toSet()
        val indexOf = HashMap<String, Int>()
        // putIfAbsent keeps the rank of the first row seen for an id, and a job with no rank
        // counts as Int.MAX_VALUE. A proposal is then placed by its best-ranked source on the
        // board: with sources a (rank 3) and b (rank 1) it sorts as 1, and sources not on the
        // board are ignored.
        for (job in jobsInOrder) indexOf.putIfAbsent(job.id, job.rank ?: Int.MAX_VALUE)
        val remaining = board.proposals.values.filter { it.state == "open" && !shown.contains(it.id) }
        // A proposal with no ranked source sorts after all ranked ones. A missing createdAt counts
        // as 0, so it comes before dated proposals of the same rank.
        val leftBehind = remaining.sortedWith(
            compareBy<WorkProposal> { p ->
                p.sources.orEmpty().mapNotNull { indexOf[it] }.minOrNull() ?: Int.MAX_VALUE
            }.thenBy { it.createdAt ?: 0L }.thenBy { it.id },
        )
        for (proposal in leftBehind) {
            // The owning job is attached only when the proposal's job id is on the board;
            // otherwise it is null.
            items.add(WorkLayout.Item.Proposal(proposal, proposal.job?.let(board.jobs::get)))
        }
        for (job in jobsInOrder) {
            if (job.section != "working") continue
            working.add(
                WorkLayout.Working(
                    id = job.id,
                    job = job,
                    name = WorkWords.name(job) ?: "",
                    line = WorkWords.line(job),
                    lineAtMs = job.lineAt ?: job.updatedAt,
                    opens = WorkWords.opensSession(job),
                    sentForYou = sentForYou(job),
                    queued = job.state == "queued",
                    unreachable = job.unreachable == true,
                    turns = job.state == "working" && job.unreachable != true,
                ),
            )
        }
        // Ready to look at: the first unseen or pending output leads, else the
        // first output; without one the row opens the session, if any.
        for (job in jobsInOrder) {
            if (job.section != "ready") continue
            val outputs = job.outputs?.mapNotNull(board.outputs::get) ?: emptyList()
            // A pending draft leads even when it has already been seen.
            val output = outputs.firstOrNull { it.seen != true || WorkDraft.isPending(it) }
                ?: outputs.firstOrNull()
            val opens = when {
                output != null -> WorkLayout.Opens.Output(output.id, output.version)
                else -> WorkWords.opensSession(job)?.let { WorkLayout.Opens.Session(it) }
                    ?: WorkLayout.Opens.Nothing
            }
            // The output's own name first; the session's name when it has none.
            val name = WorkWords.words(output?.title) ?: WorkWords.name(job) ?: ""
            // The draft's line leads; the session's own line otherwise.
            ready.add(
                WorkLayout.Ready(
                    id = job.id,
                    job = job,
                    output = output,
                    title = name,
                    line = WorkDraft.line(output)
                        ?: WorkWords.words(job.line)?.let(WorkText::Said),
                    tested = output?.let { WorkWords.tested(it.tested) },
                    hasPicture = output?.picture == true,
                    symbol = kindSymbol(output?.kind),
                    opens = opens,
                    sentForYou = sentForYou(job),
                    putsAway = WorkDraft.isPending(output),
                ),
            )
        }
        // Finished today. A finish card is matched to its job by the card's own
        // session and computer, not by a board row id.
        val finishCards = events.filter { it.kind == glass.relay.bridge.feed.FeedItem.Kind.Done }
        val sealed = HashSet<String>()
        for (job in jobsInOrder) {
            if (job.section != "done") continue
            // A done job with neither endedAt nor updatedAt is skipped, because it cannot be
            // dated.
            val finishedAt = job.endedAt ?: job.updatedAt ?: continue
            if (!WorkListRules.isToday(finishedAt, nowMs, zone)) continue
            // When several finish cards map to this job, the first in feed order is used.
            val card = finishCards.firstOrNull {
                it.done?.let { d -> jobRowID(d.session, d.computer) } == job.id
            }
            // sealed keeps this card out of the unclaimed-card pass below. A card claimed here is
            // shown even when its own time is not today, since the job's finish time decided that.
            if (card != null) { sealed.add(card.id); catchUpIds.add(card.id) }
            // Opens the job's first known output, then the card's output, the
            // card itself, and last the session.
            val myOutput = job.outputs?.firstNotNullOfOrNull(board.outputs::get)
            val opens = when {
                myOutput != null -> WorkLayout.Opens.Output(myOutput.id, myOutput.version)
                card?.opensOutput != null ->
                    WorkLayout.Opens.Output(card.opensOutput!!, null)
                card?.done != null -> WorkLayout.Opens.Done(card.done.id)
                else -> WorkWords.opensSession(job)?.let { WorkLayout.Opens.Session(it) }
                    ?: WorkLayout.Opens.Nothing
            }
            done.add(
                WorkLayout.Done(
                    id = job.id,
                    name = WorkWords.name(job) ?: "",
                    // The verdict once a draft settles; the session's own line
                    // otherwise.
                    line = WorkDraft.settledLine(myOutput)?.let { WorkText.Said(it) }
                        ?: WorkWords.words(job.line)?.let(WorkText::Said),
                    outcome = WorkWords.outcome(job.state),
                    atMs = finishedAt,
                    opens = opens,
                    card = card?.done,
                    sentForYou = sentForYou(job),
                ),
            )
        }
        // Today's finish cards that no job claimed.
        for (card in finishCards) {
            if (card.id in sealed) continue
            // A card without atMs never counts as today, so it is left out.
            if (card.atMs?.let { WorkListRules.isToday(it, nowMs, zone) } != true) continue
            done.add(WorkListRules.done(card))
            catchUpIds.add(card.id)
        }
        items
    } else {
        // No board: the asks, the handed-off cards and today's finish cards.
        val items = questions.map<glass.relay.bridge.feed.FeedItem, WorkLayout.Item> {
            WorkLayout.Item.Ask(it, null)
        }
        // Without a board, handed-off cards stand in for working sessions. The card id serves as
        // the row id.
        for (card in feed) {
            if (card.kind != glass.relay.bridge.feed.FeedItem.Kind.HandedOff) continue
            working.add(
                WorkLayout.Working(
                    id = card.id,
                    job = null,
                    name = card.title,
                    line = card.line?.let(WorkText::Feed)
                        ?: card.stateWords?.let(WorkText::FeedState),
                    lineAtMs = card.sinceMs,
                    opens = (card.opens as? glass.relay.bridge.feed.FeedItem.Opens.Session)?.rowID,
                    sentForYou = null,
                    queued = false,
                    unreachable = card.unreachable,
                    turns = card.spins,
                ),
            )
        }
        // Only Done cards are handled here. Ideas and wake-ups are filtered after the branch for
        // both cases.
        for (card in events) {
            if (card.kind == glass.relay.bridge.feed.FeedItem.Kind.Done) {
                if (card.atMs?.let { WorkListRules.isToday(it, nowMs, zone) } != true) continue
                done.add(WorkListRules.done(card))
                catchUpIds.add(card.id)
            }
        }
        items
    }

    // Job rows and unclaimed cards sort together, newest first. A missing time counts as 0, so
    // those rows sink to the end.
    done.sortByDescending { it.atMs ?: 0L }

    // Open ideas, and any idea from today.
    val ideas = FeedItem.ordered(events.filter {
        // An open idea is kept whatever its date, and an idea in any other state only when dated
        // today.
        it.kind == FeedItem.Kind.Idea &&
            (it.status == FeedItem.Status.Idea(FeedItem.IdeaState.Open) ||
                it.atMs?.let { millis -> WorkListRules.isToday(millis, nowMs, zone) } == true)
    })
    // What woke up today.
    val overnight = FeedItem.ordered(events.filter {
        it.kind == FeedItem.Kind.WokeUp &&
            it.atMs?.let { millis -> WorkListRules.isToday(millis, nowMs, zone) } == true
    })
    catchUpIds.addAll(ideas.map { it.id })
    catchUpIds.addAll(overnight.map { it.id })

    // Set when the log has more pages, or holds an event that no region took.
    val seenWholly = hasMore || events.any { it.id !in catchUpIds }
    val region = WorkLayout(
        waiting = items,
        working = working,
        ready = ready,
        doneToday = done,
        ideas = ideas,
        wokeUp = overnight,
        hasEarlier = seenWholly,
        // True when the layout had no board to work from.
        fromFeed = work?.at == null,
    )
    return region
}

/** The feed's finishes, wake-ups and ideas that the layout does not already
 *  show (open ideas and today's cards that carry a time), grouped by day. */
fun WorkList.Companion.earlier(
    feed: List<FeedItem>,
    nowMs: Long = System.currentTimeMillis(),
    zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
): List<FeedDay> = FeedItem.run {
    val beyond = feed.filter {
        it.kind == FeedItem.Kind.Done || it.kind == FeedItem.Kind.WokeUp ||
            it.kind == FeedItem.Kind.Idea
    }.let { ordered(it) }
    // This uses the same cut as the ideas and overnight regions. An open idea is caught whether or
    // not it carries a time.
    val caught = beyond.filter {
        it.kind == FeedItem.Kind.Idea && it.status == FeedItem.Status.Idea(FeedItem.IdeaState.Open) ||
            it.atMs?.let { millis -> WorkListRules.isToday(millis, nowMs, zone) } == true
    }.map { it.id }.toSet()
    // Today's date is taken in zone, so the same instant can fall on different days in different
    // zones.
    days(beyond.filter { it.id !in caught }, Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate(), zone)
}

/** The glyph a kind of output is shown with; a kind with no symbol of its own
 *  gets the plain file glyph. */
fun WorkList.Companion.kindSymbol(kind: String?): glass.relay.bridge.work.WorkKindGlyph = when (kind) {
    "document" -> glass.relay.bridge.work.WorkKindGlyph.Document
    "sheet" -> glass.relay.bridge.work.WorkKindGlyph.Csv
    "slides" -> glass.relay.bridge.work.WorkKindGlyph.Slides
    "message" -> glass.relay.bridge.work.WorkKindGlyph.Email
    "booking" -> glass.relay.bridge.work.WorkKindGlyph.Calendar
    "audio" -> glass.relay.bridge.work.WorkKindGlyph.Sound
    "picture" -> glass.relay.bridge.work.WorkKindGlyph.Picture
    "video" -> glass.relay.bridge.work.WorkKindGlyph.Play
    "site", "game" -> glass.relay.bridge.work.WorkKindGlyph.WebApp
    "ios_app" -> glass.relay.bridge.work.WorkKindGlyph.App
    else -> glass.relay.bridge.work.WorkKindGlyph.File
}
