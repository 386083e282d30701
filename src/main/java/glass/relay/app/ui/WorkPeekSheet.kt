/*
 * Shows a modal bottom sheet that previews one work job: its name and standing, a live frame or
 * stored picture, plan steps, a pending question with numbered answers, a message field that can
 * adopt a suggested reply, chips, and a link to the whole job. WorkPeekSheet looks up the job on
 * the work board, its session in jobs and its card in conversation lines or the feed. It derives a
 * WorkPeek from these on each composition and renders only from that, while taps go out through
 * WorkActions. Opening and closing of the sheet are reported as WorkPeek actions, and the helpers
 * below draw the picture and plan and turn Trust values into strings.
 */
package glass.relay.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.CheckCircle as FilledCheckCircle
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.CardLine
import glass.relay.bridge.conversation.CardPress
import glass.relay.bridge.conversation.ConversationState
import glass.relay.bridge.feed.FeedSession
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.Trust
import glass.relay.bridge.work.WorkJob
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkPeek
import glass.relay.bridge.work.WorkProposal
import glass.relay.bridge.work.WorkReader
import glass.relay.bridge.work.WorkRefusal
import glass.relay.bridge.work.WorkSession
import glass.relay.bridge.work.WorkWords

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WorkPeekSheet(jobID: String, work: WorkSession.State,
    jobs: JobsState, conversation: ConversationState, feed: FeedSession.State,
    actions: WorkActions, onClose: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully expanded with no half-height stop, so the
    // over-pull gesture below starts from the full sheet.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This time value is handed to WorkPeek.of, so the derived peek can change with time as well
    // as with the board.
    val now = nowEvery(30_000L)
    // Either lookup may come back null. A missing job shows the ended state below, and a missing
    // session makes the answer and send paths fall back or do nothing.
    val job = work.board.jobs[jobID]
    val sess = jobs.sessions.firstOrNull { it.rowID == jobID }
    // Recomputed only when the job's card id, the conversation lines or the feed board change, so
    // the linear search in cardLine does not run on every recomposition.
    val card = remember(job?.card, conversation.lines, feed.board) {
        job?.let { cardLine(it, conversation, feed) }
    }
    // The draft is saveable and keyed by jobID, so it survives recreation but starts empty for
    // another job. The chosen proposal in using is plain remember, so after recreation a restored
    // draft is sent without its proposal.
    var message by rememberSaveable(jobID) { mutableStateOf("") }
    var using by remember(jobID) { mutableStateOf<WorkProposal?>(null) }
    // These three flags are not keyed by jobID, so an in-flight send or a shown fault carries over
    // if the sheet switches jobs while it stays in composition.
    var sending by remember { mutableStateOf(false) }
    var sendFault by remember { mutableStateOf<WorkRefusal?>(null) }
    var failedAbout by remember { mutableStateOf<String?>(null) }
    // Pixels per dp, used to turn the pulled pixel distance into dp before comparing it with the
    // 80 dp threshold.
    val density = LocalDensity.current.density
    // Journals the open, closes the sheet, then opens the job. Both the swipe and the open-job row
    // use this, so they log identically.
    fun openJob() {
        journalWork(WorkJournal.Action.PeekOpenJob, WorkJournal.fields(WorkJournal.Action.PeekOpenJob, "ok"))
        onClose(); actions.openJob(jobID)
    }
    // Pulling up past the end of the sheet opens the whole job.
    val swipeUp = remember(jobID) { object : NestedScrollConnection {
        private var pulled = 0f
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // The connection sits outside verticalScroll, so available.y is what the column could
            // not scroll, which is upward drag past its end. Only user drags count, and
            // Offset.Zero leaves the movement unconsumed for others.
            if (source == NestedScrollSource.UserInput && available.y < 0f) pulled += -available.y
            return Offset.Zero
        }
        override suspend fun onPreFling(available: Velocity): Velocity {
            // At 2.75 px per dp, 300 px pulled gives about 109 dp, which passes 80 and opens the
            // job if WorkWords.hasScreen allows. The counter is reset at every fling whether or
            // not it opened, so separate short pulls do not add up.
            if ((pulled / density) > 80f && WorkWords.hasScreen(jobID)) openJob(); pulled = 0f
            return Velocity.Zero
        }
    } }
    // Keyed by jobID, so changing jobs disposes first and sends closed for the old job before
    // opened runs for the new one. Each opened action and the closed action is sent with null and
    // a result callback that ignores the outcome.
    DisposableEffect(jobID) {
        WorkPeek.opened(jobID, System.currentTimeMillis()).forEach { actions.act(it, null) { _, _ -> } }
        onDispose {
            actions.act(WorkPeek.closed(jobID, System.currentTimeMillis()), null) { _, _ -> }
        }
    }
    TrackScreen("work.peek")
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheet,
        containerColor = Palette.raised,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
    ) {
        Column(Modifier.fillMaxWidth().nestedScroll(swipeUp).verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 16.dp).navigationBarsPadding()) {
            if (job == null) {
                Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                    EmptyState(Icons.Outlined.CheckCircle, R.string.job_ended)
                }
                // Ends the column content here, so nothing else is drawn for a job that is gone.
                return@Column
            }
            val peek = WorkPeek.of(job, work.board, sess, card?.card, now)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                JobMarkTile(job.mark, peek.name, 40, Palette.surface)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(peek.name, Modifier.semantics { heading() }, Palette.ink,
                        style = RelayType.headline, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(standingText(peek.standing), color = Palette.inkMid, style = RelayType.meta, maxLines = 2)
                }
            }
            PeekPicture(jobID, peek)
            if (peek.plan.isNotEmpty()) PeekPlan(peek.plan)

            peek.question?.let { question ->
                Text(question, Modifier.padding(top = 16.dp), Palette.ink, style = RelayType.rowTitle)
                peek.answers.forEach { answer ->
                    val label = "${answer.number}. ${answer.label}"
                    Row(Modifier.padding(top = 8.dp).fillMaxWidth().heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(18.dp)).background(Palette.surface)
                        .tapClickable("work.peek.answer", ControlKind.ANSWER, answer.number.toString(),
                            role = Role.Button) {
                            // A Choice answer only acts if the session still has a pending request
                            // with that id. A Button answer only acts if the loaded card's id
                            // matches. A tap on a stale answer does nothing.
                            when (val s = answer.source) {
                                is WorkPeek.Answer.Source.Choice -> {
                                    val request = sess?.pending?.firstOrNull { it.id == s.request }
                                    if (sess != null && request != null)
                                        actions.answerSession(sess.rowID, request, s.option)
                                }
                                is WorkPeek.Answer.Source.Button ->
                                    if (card != null && card.id == s.card)
                                        actions.answerCard(card, CardPress(s.control), null)
                            }
                        }
                        .padding(horizontal = 16.dp)
                        .semantics(mergeDescendants = true) { contentDescription = label },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(answer.label, Modifier.weight(1f), Palette.ink, style = RelayType.body)
                        Text(answer.number.toString(), color = Palette.inkMid,
                            style = RelayType.figures(RelayType.meta))
                    }
                }
            }

            // The message row appears when the job can be steered or a reply proposal exists, so a
            // non-steerable job with a proposal still lets the proposal be used.
            if (peek.steerable || peek.reply != null) {
                Row(Modifier.padding(top = 16.dp).fillMaxWidth().heightIn(min = 48.dp)
                    .clip(CircleShape).background(Palette.surface).padding(start = 16.dp, end = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        // This placeholder sits in the same Box underneath the text field. It
                        // shows the proposal text, or the generic prompt, only while the draft is
                        // empty.
                        if (message.isEmpty()) {
                            Text(peek.reply?.text ?: stringResource(R.string.work_message_this_job),
                                color = Palette.inkDim, style = RelayType.body, maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        BasicTextField(message, { message = it }, Modifier.fillMaxWidth(),
                            textStyle = RelayType.body.copy(color = Palette.ink), maxLines = 5,
                            cursorBrush = SolidColor(Palette.ink))
                    }
                    val reply = peek.reply
                    // "Use" appears only while the draft is empty. It copies the proposal text
                    // into the draft and records the proposal in using. If the proposal has no
                    // text the draft stays empty and the chip remains.
                    if (message.isEmpty() && reply != null) {
                        Box(Modifier.heightIn(min = 44.dp)
                            .tapClickable("work.peek.use", ControlKind.FIELD, role = Role.Button) {
                                using = reply
                                message = reply.text ?: ""
                                journalWork(WorkJournal.Action.PeekUse,
                                    WorkJournal.fields(WorkJournal.Action.PeekUse, "ok"))
                            },
                            contentAlignment = Alignment.Center)
                        {
                            Text(stringResource(R.string.work_use), Modifier.clip(CircleShape)
                                .background(Palette.lift).heightIn(min = 30.dp)
                                .padding(horizontal = 12.dp, vertical = 6.dp), Palette.ink,
                                style = RelayType.meta.copy(fontWeight = FontWeight.SemiBold))
                        }
                    } else if (message.isNotEmpty()) {
                        // A recorded proposal counts only while its id still equals the current
                        // reply's id. If the reply has changed, the draft is judged as a plain
                        // message, and WorkPeek.sends decides whether a send button shows at all.
                        val proposal = using?.takeIf { it.id == peek.reply?.id }
                        if (WorkPeek.sends(message, proposal, peek.steerable)) {
                        val sendWord = stringResource(R.string.work_send)
                        Box(Modifier.size(44.dp)
                            .tapClickable("work.peek.send", ControlKind.SEND, enabled = !sending,
                                label = sendWord, role = Role.Button) {
                                sending = true
                                sendFault = null; failedAbout = null
                                // The draft and the proposal match are read again at tap time,
                                // because the reply can change between composition and the tap.
                                val committed = message
                                val proposal = using?.takeIf { it.id == peek.reply?.id }
                                val manner = WorkPeek.send(committed, proposal)
                                if (manner != null) {
                                    // The proposal id goes into this key, for example
                                    // "proposal.p7". On failure the key is kept in failedAbout so
                                    // the matching entry in work.notices is shown below. The after
                                    // callback clears sending, and on success clears the draft and
                                    // proposal.
                                    val about = "proposal.${manner.proposal ?: ""}"
                                    send(actions, manner, about, WorkJournal.Action.PeekSend,
                                        { outcome -> WorkJournal.fields(WorkJournal.Action.PeekSend,
                                            outcome, edited = manner.text != null) },
                                        after = { ok -> sending = false
                                            if (ok) { message = ""; using = null } else failedAbout = about })
                                } else if (sess != null) {
                                    // With no proposal manner, text goes straight to the session.
                                    // The draft is cleared and "ok" is journalled right away
                                    // without waiting for a result, and edited is always false on
                                    // this path.
                                    actions.sendToJob(sess.rowID, committed)
                                    message = ""; sending = false
                                    journalWork(WorkJournal.Action.PeekSend,
                                        WorkJournal.fields(WorkJournal.Action.PeekSend, "ok", edited = false))
                                } else { sending = false; sendFault = WorkRefusal.CouldNotSend }
                            }
                            .semantics { contentDescription = sendWord },
                        contentAlignment = Alignment.Center) {
                            Box(Modifier.size(36.dp).clip(CircleShape).background(Palette.ink),
                                contentAlignment = Alignment.Center) {
                                Icon(Icons.AutoMirrored.Outlined.Send, null,
                                    Modifier.size(16.dp), tint = Palette.ground)
                            }
                        }
                        }
                    }
                }
            }
            (failedAbout?.let { work.notices[it] } ?: sendFault)?.let {
                FaultLine(refusalWords(it), Modifier.padding(top = 8.dp))
            }
            BoxWithConstraints(Modifier.padding(top = 24.dp).fillMaxWidth()) {
                WorkPeekChips(peek, actions, jobID)
            }
            // Trust-change refusals for this job are looked up under "trust.<jobID>" and shown
            // under the chips.
            work.notices["trust.$jobID"]?.let { FaultLine(refusalWords(it), Modifier.padding(top = 8.dp)) }
            // The row shows only when peek.opensJob is set, while the swipe checks
            // WorkWords.hasScreen instead, so the two entry points are gated differently.
            if (peek.opensJob != null) {
                Row(Modifier.padding(top = 12.dp).fillMaxWidth().heightIn(min = 44.dp)
                    .tapClickable("work.peek.open_job", ControlKind.GO, role = Role.Button, onClick = ::openJob),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.KeyboardArrowUp, null, Modifier.size(14.dp), tint = Palette.inkMid)
                    Text(stringResource(R.string.work_open_whole_job), Modifier.padding(start = 6.dp),
                        Palette.inkMid, style = RelayType.meta.copy(fontWeight = FontWeight.Medium))
                }
            }
        }
    }
}

/**
 * Returns null when the job has no card. Conversation lines are searched first and the feed board
 * only on a miss, and the first card with the id wins in each.
 */
private fun cardLine(job: WorkJob, conversation: ConversationState, feed: FeedSession.State): CardLine? {
    val id = job.card ?: return null
    return conversation.lines.mapNotNull { it.card }.firstOrNull { it.id == id }
        ?: feed.board.items.firstNotNullOfOrNull { it.cardLine?.takeIf { c -> c.id == id } }
}

@Composable
private fun PeekPicture(jobID: String, peek: WorkPeek) {
    // A live job's frame is preferred over a stored picture.
    val frame = rememberBrowserFrame(jobID, 3_000L)
    // When a frame is available, the stored-output path below is skipped entirely, including any
    // fetch.
    if (frame != null) {
        Box(Modifier.padding(top = 16.dp)) {
            JobFrameCard(frame, stringResource(R.string.work_live))
        }
        return
    }
    // A stored picture needs an output, a version and picture set to true. A null picture flag
    // counts as no picture, and any missing piece draws nothing.
    val output = peek.output ?: return
    val version = output.version ?: return
    if (output.picture != true) return
    // If the application is not a RelayApplication, only the cache is consulted and no fetch is
    // made.
    val app = LocalContext.current.applicationContext as? RelayApplication
    val path = WorkReader.picturePath(output.id, version)
    val cached = BoxPictures.cached(path)
    // Starts from the cached entry. The fetch runs on the IO dispatcher only on a cache miss, and
    // restarts if the path or cached value changes. A null result leaves nothing drawn.
    val held by produceState(cached, path) {
        if (value == null && app != null)
            value = withContext(Dispatchers.IO) { fetchPicture(app, path) }
    }
    // The picture is cropped to at most 160 dp high and anchored at the top, and the output title
    // or the job name serves as its description.
    held?.bitmap?.let { image ->
        Image(image.asImageBitmap(), output.title ?: peek.name, Modifier.padding(top = 16.dp)
            .fillMaxWidth().heightIn(max = 160.dp).clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop, alignment = Alignment.TopCenter)
    }
}

/**
 * Draws each plan step as a marker plus title in list order, with marker and title styles chosen
 * from the step state.
 */
@Composable
private fun PeekPlan(steps: List<WorkPeek.Step>) {
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        steps.forEach { step ->
            Row(horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The fixed 24 dp slot keeps titles aligned even though the check and ring icons
                // are 19 dp and the working marker is 6 dp.
                Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                    when (step.state) {
                        WorkPeek.Step.State.Done -> Icon(Icons.Filled.FilledCheckCircle, null,
                            Modifier.size(19.dp), tint = Palette.ink)
                        WorkPeek.Step.State.Doing -> Breathing { Box(Modifier.size(6.dp)) }
                        WorkPeek.Step.State.Todo -> Icon(Icons.Outlined.RadioButtonUnchecked, null,
                            Modifier.size(19.dp), tint = Palette.inkDim)
                    }
                }
                Text(step.title,
                    color = if (step.state == WorkPeek.Step.State.Todo) Palette.inkMid else Palette.ink,
                    style = if (step.state == WorkPeek.Step.State.Doing) RelayType.rowTitle else RelayType.body)
            }
        }
    }
}

/**
 * Maps each Trust value to its own string resource. The when is exhaustive, so a new Trust value
 * fails to compile until it is mapped here and in trustLine.
 */
@Composable
fun trustWord(t: Trust): String = stringResource(when (t) {
    Trust.AskFirst -> R.string.work_trust_ask_first
    Trust.AskBig -> R.string.work_trust_ask_big
    Trust.DontAsk -> R.string.work_trust_dont_ask
})

/**
 * Uses a separate set of string resources from trustWord for the same three Trust values.
 */
@Composable
fun trustLine(t: Trust): String = stringResource(when (t) {
    Trust.AskFirst -> R.string.work_trust_ask_first_line
    Trust.AskBig -> R.string.work_trust_ask_big_line
    Trust.DontAsk -> R.string.work_trust_dont_ask_line
})

/**
 * The effect is carried by the wrapping Box's modifier, so it applies to whatever the content
 * draws at the content's own size.
 */
@Composable
fun Breathing(content: @Composable () -> Unit) {
    // With reduced motion, content stays fully opaque. Otherwise alpha goes from 1 to 0.35 over
    // 1200 ms and back, a 2.4 s cycle.
    Box(Modifier.breathing(true)) { content() }
}
