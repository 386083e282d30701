package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.conversation.work
import glass.relay.bridge.jobs.WorkerCard
import glass.relay.bridge.work.ProposalCard
import glass.relay.bridge.work.WorkSession

import kotlin.NoWhenBranchMatchedException
import kotlin.jvm.internal.Lambda

// Item content for the conversation rows of Lines.
internal class LinesItemsIndexedContent(private val items: List<Any?>, private val newestWorker: String?, private val onOpenJob: (WorkerCard?) -> Unit, private val state: ConversationState, private val onReport: (ConversationLine?) -> Unit, private val onReact: (ConversationLine?, String?) -> Unit, private val work: WorkSession.State, private val workActions: WorkActions?, private val agentName: String?, private val voiceOpen: Boolean, private val screens: LiveScreensShown, private val workers: List<WorkerCard>, private val uploads: Map<*, *>, private val attachments: AttachmentQueue, private val missing: MutableState<Any?>, private val now: Long, private val onAnswer: (String?, String?) -> Unit, private val onSay: (String?) -> Unit, private val rows: List<ConversationRow?>) :
    Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
/**
 * Draws one conversation row by its kind, then any live screens placed under that row's key.
 */
override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        // If the caller has not recorded index in bits 48, index is compared here and recorded as
        // 32 if it changed or 16 if it did not.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (((dirty and 147) != 146) or !composer.skipping) {
            if (isTraceInProgress()) { traceEventStart(  -1091073711,
                        dirty,
                        -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)") }
            // A null row matches no branch below and throws, so the row!! further down never sees
            // null.
            val row = items.get(index) as ConversationRow?
            composer.startReplaceGroup( -1293253827)
            sourceInformation(composer, "C*579@32820L60:ConversationScreen.kt#2ysl00")
            // Each kind opens and closes a replace group with its own key. A row that switches
            // kind therefore never reuses another kind's remembered slots.
            when (row) {
                is ConversationRow.Day -> {
                    composer.startReplaceGroup( -595908569)
                    sourceInformation(composer, "527@29781L19")
                    DayDivider(row.day, composer, 0)
                    composer.endReplaceGroup()
                }
                is ConversationRow.Line -> {
                    val line = row.line
                    composer.startReplaceGroup( -1292639222)
                    sourceInformation(composer, "")
                    val speaker = line.speaker
                    when (speaker) {
                        // Work lines draw nothing, but they still open and close a group so the
                        // start and end calls stay paired.
                        Speaker.Work -> {
                            composer.startReplaceGroup( -595845000)
                            composer.endReplaceGroup()
                        }
                        Speaker.You -> {
                            composer.startReplaceGroup( -595884596)
                            sourceInformation(composer, "541@30610L161,541@30523L248")
                            // The sending and refused flags are looked up by line id in the
                            // current state.
                            YourLine(line,
                                    state.sending.contains(line.id),
                                    state.refused.contains(line.id),
                                    rememberComposableLambda(-178970270,
                                                    true,
                                                    `ConversationScreenKt$Lines$7$1$1$3$2`(line, uploads,
                                                            attachments, missing),
                                                    composer,
                                                    54),
                                    composer,
                                    3072,
                                    0)
                            composer.endReplaceGroup()
                        }
                        Speaker.Box -> {
                            composer.startReplaceGroup( -595875539)
                            sourceInformation(composer, "544@30864L36,544@30811L89")
                            val report = reportOf(line, onReport)
                            composer.startReplaceGroup(-1633490746)
                            sourceInformation(composer, "CC(remember):ConversationScreen.kt#9igjgp")
                            // The lambda is rebuilt only when onReact or line changes. Otherwise
                            // RelayLine receives the same instance across recompositions.
                            val invalid = composer.changed(onReact) or composer.changedInstance(line)
                            var remembered = composer.rememberedValue()
                            if (invalid || remembered === Composer.Empty) {
                                remembered = { reaction: String? -> onReact(line, reaction) }
                                composer.updateRememberedValue(remembered)
                            }
                            @Suppress("UNCHECKED_CAST")
                            val react = remembered as (String?) -> Unit
                            composer.endReplaceGroup()
                            RelayLine(line,
                                    report,
                                    react,
                                    composer,
                                    0,
                                    0)
                            composer.endReplaceGroup()
                        }
                        Speaker.Card -> {
                            composer.startReplaceGroup( -1292111385)
                            sourceInformation(composer, "*546@31041L660,546@30994L707")
                            val card = line.card
                            // A Card line without a card draws nothing, but its group is still
                            // closed below.
                            if (card != null) {
                                ReportableCard(line,
                                        reportOf(line, onReport),
                                        rememberComposableLambda(-194086469,
                                                        true,
                                                        `ConversationScreenKt$Lines$7$1$1$3$4$1`(card, now, state,
                                                                onAnswer, onOpenJob, onSay, index, rows),
                                                        composer,
                                                        54),
                                        composer,
                                        384)
                            }
                            composer.endReplaceGroup()
                        }
                        else -> {
                            composer.startReplaceGroup( -595885464)
                            composer.endReplaceGroup()
                            // The group is closed before throwing so its start stays matched.
                            throw NoWhenBranchMatchedException()
                        }
                    }
                    composer.endReplaceGroup()
                }
                is ConversationRow.Work -> {
                    composer.startReplaceGroup( -595906555)
                    sourceInformation(composer, "528@29844L17")
                    WorkRow(row.fold, composer, 0)
                    composer.endReplaceGroup()
                }
                is ConversationRow.Proposal -> {
                    composer.startReplaceGroup( -1291205751)
                    sourceInformation(composer, "")
                    val friend = row.proposal
                    // A Card place draws the full view, a Sent place shows a one-line notice with
                    // the name, and a Gone place draws nothing.
                    val place = ProposalCard.inConversation(friend, work.board)
                    if (place == ProposalCard.InConversation.Card) {
                        composer.startReplaceGroup( -1290986581)
                        sourceInformation(composer, "565@32121L426")
                        // With no workActions the Card place draws nothing.
                        if (workActions != null) {
                            ProposalCardView(friend,
                                    work.board,
                                    agentName,
                                    work.acting.contains("proposal.${friend.id}"),
                                    work.notices.get("proposal.${friend.id}"),
                                    voiceOpen,
                                    workActions,
                                    null,
                                    false,
                                    null,
                                    composer,
                                    0,
                                    896)
                        }
                        composer.endReplaceGroup()
                    } else if (place is ProposalCard.InConversation.Sent) {
                        composer.startReplaceGroup( -595817231)
                        sourceInformation(composer, "574@32635L29")
                        ProposalSentLine(place.name, composer, 0)
                        composer.endReplaceGroup()
                    } else if (place == ProposalCard.InConversation.Gone) {
                        composer.startReplaceGroup( -595813608)
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup( -595839192)
                        composer.endReplaceGroup()
                        throw NoWhenBranchMatchedException()
                    }
                    composer.endReplaceGroup()
                }
                is ConversationRow.Job -> {
                    composer.startReplaceGroup( -1293161014)
                    sourceInformation(composer, "")
                    val job = row.line
                    val t = job.work
                    // The row's work is matched to a worker whose rowID equals the trimmed job, so
                    // " 12 " matches rowID "12". The first match wins.
                    val card = if (t == null) null else workers.firstOrNull { worker ->
                                        worker.rowID == t.job.trim() }
                    // If there is no work or no matching worker, the row falls back to the plain
                    // JobRow.
                    if (t != null && card != null) {
                        composer.startReplaceGroup( -1292971542)
                        sourceInformation(composer, "533@30160L22,533@30221L25,533@30130L116")
                        val words = stepWords(t.phrase, composer, 0)
                        // Only the worker whose rowID equals newestWorker is flagged as newest,
                        // and a null newestWorker flags none.
                        val newest = card.rowID == newestWorker
                        composer.startReplaceGroup(-1633490746)
                        sourceInformation(composer, "CC(remember):ConversationScreen.kt#9igjgp")
                        // The open callback is rebuilt only when onOpenJob or card changes, which
                        // keeps WorkerCardView's argument stable.
                        val invalid = composer.changed(onOpenJob) or composer.changedInstance(card)
                        var remembered = composer.rememberedValue()
                        if (invalid || remembered === Composer.Empty) {
                            remembered = { onOpenJob(card) }
                            composer.updateRememberedValue(remembered)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val openJob = remembered as () -> Unit
                        composer.endReplaceGroup()
                        WorkerCardView(card,
                                words,
                                newest,
                                openJob,
                                composer,
                                0)
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup( -1292806002)
                        sourceInformation(composer, "535@30300L16")
                        JobRow(job, composer, 0)
                        composer.endReplaceGroup()
                    }
                    composer.endReplaceGroup()
                }
                else -> {
                    composer.startReplaceGroup( -595907267)
                    composer.endReplaceGroup()
                    // The group is closed before throwing so its start stays matched.
                    throw NoWhenBranchMatchedException()
                }
            }
            // Live screens under this row are drawn after the row's own content, inside the same
            // outer group. The row is non-null here because a null row has already thrown.
            LiveScreensUnder(screens.board.cardsUnder(row!!.key), screens, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) { traceEventEnd() }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
