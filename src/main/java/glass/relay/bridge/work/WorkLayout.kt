package glass.relay.bridge.work

import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.jobs.DoneCard
import glass.relay.bridge.jobs.DoneOutcome

/**
 * The Work list's shape, precomputed.
 */
data class WorkLayout(
    /** The top run: asks, questions and proposals. */
    val waiting: List<Item> = emptyList(),
    val working: List<Working> = emptyList(),
    val ready: List<Ready> = emptyList(),
    val doneToday: List<Done> = emptyList(),
    val ideas: List<FeedItem> = emptyList(),
    val wokeUp: List<FeedItem> = emptyList(),
    val hasEarlier: Boolean = false,
    val fromFeed: Boolean = false,
) {
    /**
     * Null rather than zero when nothing is done today: three done rows give 3, none gives null.
     */
    val doneTodayCount: Int? get() = doneToday.size.takeIf { it > 0 }

    /**
     * An earlier-days link alone keeps the list from counting as empty, while fromFeed has no
     * bearing on it.
     */
    val isEmpty: Boolean
        get() = waiting.isEmpty() && working.isEmpty() && ready.isEmpty() &&
            doneToday.isEmpty() && ideas.isEmpty() && wokeUp.isEmpty() && !hasEarlier

    /** One row in the top run.
     *
     *  [untitled] is an ask with no name of its own whose feed item opens an approval. Only
     *  proposals answer by swipe. */
    sealed class Item {
        /**
         * Each kind prefixes its id, so an ask and a question built from the same underlying id
         * still get distinct keys.
         */
        abstract val job: WorkJob?
        val id: String get() = when (this) {
            is Ask -> "ask.${item.id}"
            is Question -> "question.${job.id}"
            is Proposal -> "proposal.${proposal.id}"
        }
        /**
         * A question with no job name gets an empty name, while a proposal first falls back to its
         * own name.
         */
        val name: String get() = when (this) {
            is Ask -> WorkWords.name(job) ?: item.title
            is Question -> WorkWords.name(job) ?: ""
            is Proposal -> WorkWords.name(job) ?: WorkWords.words(proposal.name) ?: ""
        }
        /**
         * True only for an ask whose name resolves to empty: the job gives no name and the feed
         * title is blank.
         */
        val untitled: Boolean get() = this is Ask && name.isEmpty() && item.opens is FeedItem.Opens.Approval
        val swipeAnswers: Boolean get() = this is Proposal

        data class Proposal(val proposal: WorkProposal, override val job: WorkJob?) : Item()
        data class Question(override val job: WorkJob) : Item()
        /** An ask from the feed, with its job where one is known. */
        data class Ask(val item: FeedItem, override val job: WorkJob?) : Item()
    }

    data class Working(
        val id: String,
        val job: WorkJob?,
        val name: String,
        val line: WorkText?,
        val lineAtMs: Long?,
        val opens: String?,
        val sentForYou: WorkProposal?,
        val queued: Boolean,
        val unreachable: Boolean,
        val turns: Boolean,
    )

    /** Where a row opens. */
    sealed class Opens {
        data object Nothing : Opens()
        data class Output(val id: String, val version: Int?) : Opens()
        data class Session(val id: String) : Opens()
        data class Done(val id: String) : Opens()
    }

    /** A row for work done today. */
    data class Done(
        val id: String,
        val name: String,
        val line: WorkText?,
        val outcome: DoneOutcome,
        val atMs: Long?,
        val opens: Opens,
        val card: DoneCard?,
        val sentForYou: WorkProposal? = null,
    )

    data class Ready(
        val id: String,
        val job: WorkJob,
        val output: WorkOutput?,
        val title: String,
        val line: WorkText?,
        val tested: WorkTestWords?,
        val hasPicture: Boolean,
        val symbol: WorkKindGlyph,
        val opens: Opens,
        val sentForYou: WorkProposal?,
        val putsAway: Boolean,
    )
}
