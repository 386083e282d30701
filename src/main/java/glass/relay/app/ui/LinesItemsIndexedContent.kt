/*
 * Draws one conversation row of a lazy list, chosen by index: it casts the item to ConversationRow
 * and branches on its kind (day divider, a line drawn by its speaker, work fold, proposal or job).
 * After that it draws any live screens filed under that row's key. The class is a composable
 * function object that holds at construction every input the rows need: conversation and work
 * state, worker cards, uploads, the current time and callbacks. Callbacks bound to a line or card
 * are wrapped in remember, so the same lambda is reused across recompositions while its keys stay
 * equal.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.attach.AttachmentUpload
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.ConversationRow
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.report.AiReportSubject
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.conversation.work
import glass.relay.bridge.jobs.WorkerCard
import glass.relay.bridge.work.ProposalCard
import glass.relay.bridge.work.WorkSession

import kotlin.NoWhenBranchMatchedException

// Item content for the conversation rows of Lines.
internal class LinesItemsIndexedContent(private val items: List<Any?>, private val newestWorker: String?, private val onOpenJob: (String) -> Unit, private val state: ConversationState, private val onReport: ((AiReportSubject) -> Unit)?, private val onReact: (ConversationLine, String) -> Unit, private val work: WorkSession.State, private val workActions: WorkActions?, private val agentName: String, private val voiceOpen: Boolean, private val screens: LiveScreensShown, private val workers: List<WorkerCard>, private val uploads: Map<String, AttachmentUpload>, private val attachments: AttachmentQueue?, private val missing: MutableState<Boolean>, private val now: Long, private val onAnswer: (String, CardPress) -> Unit, private val onSay: (String) -> Unit, private val rows: List<ConversationRow>) :
    @Composable (LazyItemScope, Int) -> Unit {
/**
 * The index selects the item from items and is also passed, with rows, to the card content of Card
 * lines.
 */
@Composable
override operator fun invoke(scope: LazyItemScope, index: Int) {
            // A row that is not a ConversationRow throws here.
            val row = items.get(index) as ConversationRow
            when (row) {
                is ConversationRow.Day -> {
                    DayDivider(row.day)
                }
                is ConversationRow.Line -> {
                    val line = row.line
                    val speaker = line.speaker
                    when (speaker) {
                        // Work lines draw nothing.
                        Speaker.Work -> {
                        }
                        Speaker.You -> {
                            // The two flags come from checking the line id against the state's
                            // sending and refused sets, and the attachments share the missing
                            // state with every other line.
                            YourLine(line,
                                    state.sending.contains(line.id),
                                    state.refused.contains(line.id),
                                    { SentAttachments(line, uploads, attachments, missing).Content() })
                        }
                        Speaker.Box -> {
                            val report = reportOf(line, onReport)
                            // This builds a one-argument callback bound to this line, and it is
                            // rebuilt only when onReact or the line changes.
                            val react = remember(onReact, line) { { reaction: String -> onReact(line, reaction) } }
                            RelayLine(line,
                                    report,
                                    react)
                        }
                        Speaker.Card -> {
                            val card = line.card
                            // A Card line without a card draws nothing.
                            if (card != null) {
                                // Inside the content lambda, card is the non-null value checked
                                // above.
                                ReportableCard(line,
                                        reportOf(line, onReport),
                                        { CardLineContent(card, now, state, onAnswer, onOpenJob, onSay, index, rows).Content() })
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                is ConversationRow.Work -> {
                    WorkRow(row.fold)
                }
                is ConversationRow.Proposal -> {
                    val friend = row.proposal
                    // The placement decides what is drawn: Card draws the full proposal, Sent
                    // draws a one-line notice with the returned name, Gone draws nothing, and any
                    // other value throws.
                    val place = ProposalCard.inConversation(friend, work.board)
                    if (place == ProposalCard.InConversation.Card) {
                        // Without workActions, a proposal placed as Card draws nothing.
                        if (workActions != null) {
                            // Acting and notices are looked up by the key "proposal." plus the id,
                            // so a proposal with id 7 uses "proposal.7".
                            ProposalCardView(friend,
                                    work.board,
                                    agentName,
                                    work.acting.contains("proposal.${friend.id}"),
                                    work.notices.get("proposal.${friend.id}"),
                                    voiceOpen,
                                    workActions)
                        }
                    } else if (place is ProposalCard.InConversation.Sent) {
                        ProposalSentLine(place.name)
                    } else if (place == ProposalCard.InConversation.Gone) {
                    } else {
                        throw NoWhenBranchMatchedException()
                    }
                }
                is ConversationRow.Job -> {
                    val job = row.line
                    val t = job.work
                    // The first worker whose rowID equals the trimmed job id is chosen, so a job
                    // id of " 42 " matches rowID "42".
                    val card = if (t == null) null else workers.firstOrNull { worker ->
                                        worker.rowID == t.job.trim() }
                    // If the job has no work, or no worker matches, the plain JobRow is drawn
                    // instead.
                    if (t != null && card != null) {
                        val words = stepWords(t.phrase)
                        // This flag is true only for the card whose rowID equals newestWorker.
                        val newest = card.rowID == newestWorker
                        // The lambda is bound to this card's rowID and kept until onOpenJob or the
                        // card changes.
                        val openJob = remember(onOpenJob, card) { { onOpenJob(card.rowID) } }
                        WorkerCardView(card,
                                words,
                                newest,
                                openJob)
                    } else {
                        JobRow(job)
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
            // Live screens under this row are drawn after the row's own content.
            LiveScreensUnder(screens.board.cardsUnder(row.key), screens)
    }

}
