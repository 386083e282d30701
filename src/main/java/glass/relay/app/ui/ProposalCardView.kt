package glass.relay.app.ui

import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.viewer.HeldDictation
import glass.relay.app.viewer.HoldMic
import glass.relay.app.viewer.dictationRefusal
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.ProposalCard
import glass.relay.bridge.work.ProposalTyping
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkBoardState
import glass.relay.bridge.work.WorkJob
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkProposal
import glass.relay.bridge.work.WorkRefusal
import glass.relay.bridge.work.WorkWords
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * A proposal card: the words to send, the answers to them, a swipe that answers
 * too, and a held mic to say a change.
 */
@Composable
fun ProposalCardView(
    proposal: WorkProposal,
    // What is on the board, so the card can name the job it is for.
    board: WorkBoardState,
    // The AI's name, handed to the card.
    aiName: String,
    // An answer is on its way, so the answers wait.
    busy: Boolean,
    // Why the last answer was refused, shown under the card.
    refusal: WorkRefusal?,
    // Handed to the dictation, and decides whether the card offers the mic.
    voiceOpen: Boolean,
    // What answering means.
    actions: WorkActions,
    // The swipes this card answers to.
    swipes: Set<ProposalCard.Swipe> = setOf(ProposalCard.Swipe.Left),
    // Whether this card is being typed into.
    editing: Boolean = false,
    onEditing: (Boolean) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    // A swipe that does not land snaps back rather than springing under Reduce Motion.
    val reduceMotion = reduceMotion()

    // The draft words. Null means the card's own words, untouched. Saved so a
    // rotate does not lose what was half typed.
    var draft by rememberSaveable(proposal.id) { mutableStateOf<String?>(null) }

    // The typist is only remembered, not saved, so unlike the draft it starts afresh after a
    // rotate.
    var typist by remember(proposal.id) { mutableStateOf(ProposalTyping()) }
    val typing = typist.on
    // What was heard, shown so the person sees the words that became the edit.
    var said by remember(proposal.id) { mutableStateOf<String?>(null) }
    // The card's drag and throw.
    val offset = remember(proposal.id) { Animatable(0f) }
    // Once set, the alpha hides the card, both after a throw and in its place under Reduce Motion.
    var thrown by remember(proposal.id) { mutableStateOf(false) }

    val focus = remember { FocusRequester() }

    val card = ProposalCard.of(proposal, board, aiName, draft)
    // This is the key the sends and journals use, for example "proposal.42".
    val about = "proposal." + proposal.id
    val context = LocalContext.current
    val application = remember { RelayApplication.from(context) }
    val dictation = remember(proposal.id) { HeldDictation(application) }
    // The mic is held only once at a time.
    var micDown by remember(proposal.id) { mutableStateOf(false) }
    // The pending grant: a launcher result cannot be a suspend function's return,
    // so the asking waits on a deferred that the launcher's callback completes.
    var permission by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // The callback only completes the grant that is waiting; if no ask is pending, the result goes
    // nowhere.
    val asking = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) { granted ->
        permission?.complete(granted)
    }

    // A change of voiceOpen to open cancels any take in progress.
    LaunchedEffect(voiceOpen) { if (voiceOpen) dictation.cancel() }
    // A card going away mid-hold cancels the take.
    DisposableEffect(proposal.id) { onDispose { dictation.cancel() } }

    // Once the proposal carries what was said, the card's own copy gives way.
    LaunchedEffect(proposal.edit?.said) {
        // The card's own copy of what was heard is cleared only once the proposal carries one.
        if (proposal.edit?.said != null) {
            said = null
        }
    }
    // Only a change to true opens the field from outside; a change to false is left to the field's
    // own focus handling.
    LaunchedEffect(editing) {
        if (editing) {
            startTyping(card, onEditing, draft, typist, { draft = it }, { typist = it })
        }
    }

    // This is read here because stringResource cannot be called inside the semantics block.
    val notNow = stringResource(R.string.work_not_now)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { translationX = offset.value }
            .alpha(if (thrown) 0f else 1f)
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .semantics {
                // The custom action offers a dismissal without swiping, for people who cannot
                // drag.
                customActions = listOf(
                    CustomAccessibilityAction(notNow) {
                        act(proposal, actions, about, ProposalCard.dismiss(proposal), WorkJournal.Action.ProposalDismiss, "tap")
                        true
                    },
                )
            }
            .pointerInput(proposal.id, swipes, typing, micDown) {
                var start = Offset.Zero
                var dx = 0f
                var dy = 0f
                detectHorizontalDragGestures(
                    onDragStart = { at ->
                        start = at
                        dx = 0f
                        dy = 0f
                    },
                    onDragEnd = {
                        val swipe = ProposalCard.swipe(
                            (dx / density).toDouble(),
                            (dy / density).toDouble(),
                            typing || editing || micDown || dictation.listening,
                        )
                        val swiped = swipe?.takeIf { it in swipes }?.let { ProposalCard.act(it, proposal, draft) }
                        if (swipe != null && swiped != null) {
                            // Throw the card the way it was swiped.
                            scope.launch {
                                // Right throws to +2000 px and anything else to -2000 px. Under
                                // Reduce Motion there is no throw, and setting thrown hides the
                                // card in place through its alpha.
                                val away = if (swipe == ProposalCard.Swipe.Right) 1f else -1f
                                if (!reduceMotion) offset.animateTo(away * 2000f)
                                thrown = true
                            }
                            // A send that does not land brings the card back.
                            val back: (Boolean) -> Unit = { landed ->
                                if (!landed) {
                                    scope.launch {
                                        thrown = false
                                        if (reduceMotion) offset.snapTo(0f) else offset.animateTo(0f)
                                    }
                                }
                            }
                            // Any act other than a send or a kept rule is journalled as a
                            // dismissal.
                            when (swiped.action) {
                                "proposal.send" -> sending(
                                    card, proposal, actions, about, onEditing,
                                    typist, { typist = it }, draft, { draft = it }, "swipe", back,
                                )
                                "proposal.rule.keep" ->
                                    act(proposal, actions, about, swiped, WorkJournal.Action.RuleKeep, "swipe", back)
                                else ->
                                    act(proposal, actions, about, swiped, WorkJournal.Action.ProposalDismiss, "swipe", back)
                            }
                        } else {
                            scope.launch { if (reduceMotion) offset.snapTo(0f) else offset.animateTo(0f) }
                        }
                    },
                    onDragCancel = { scope.launch { if (reduceMotion) offset.snapTo(0f) else offset.animateTo(0f) } },
                    onHorizontalDrag = { change, amount ->
                        if (!typing && !editing) {
                            // dx adds up every step of this drag. onDragStart sets it back to
                            // zero, so each drag is measured on its own.
                            dx += amount
                            // dy is the whole vertical drift from where the drag began, not a
                            // running sum.
                            dy = change.position.y - start.y
                            // The card follows the finger only in a direction it answers to.
                            if (dx < 0f && ProposalCard.Swipe.Left in swipes || dx > 0f && ProposalCard.Swipe.Right in swipes) {
                                scope.launch { offset.snapTo(dx) }
                            }
                        }
                    },
                )
            }
            .padding(20.dp)
            .animateContentSize(),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The job's mark; null for a card with no job.
            val job: WorkJob? = proposal.job?.let { jobId -> board.jobs[jobId] }
            // The card's name goes with the mark. A card with no job passes a null mark.
            JobMarkTile(job?.mark, card.name, 32)

            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = card.name,
                    color = Palette.ink,
                    style = RelayType.headline,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                Text(
                    text = kickerText(card.kicker),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        val field = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.lift)
        if (!typing && !editing) {
            // The words as they will be sent; a tap opens them for typing when the
            // card can be sent.
            val doubleTap = stringResource(R.string.work_double_tap_to_change)
            // The tap to type is live only when the card offers Send.
            val answerable = card.answers.contains(ProposalCard.Answer.Send)
            val tapSecondary = if (answerable) doubleTap else null
            Text(
                text = underlined(card),
                color = Palette.ink,
                style = RelayType.body,
                modifier = field
                    .tapClickable("work.proposal.edit_text", ControlKind.FIELD, card.proposal.id, enabled = answerable, label = tapSecondary) {
                        startTyping(card, onEditing, draft, typist, { draft = it }, { typist = it })
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
        } else {
            // If there is no draft yet, the field starts from the card's own words.
            val text = draft ?: card.text
            BasicTextField(
                value = text,
                onValueChange = { draft = it },
                modifier = field
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .focusRequester(focus)
                    .onFocusChanged { state ->
                        val before = typist
                        // onEditing(false) fires only on the change from on to off, not on every
                        // focus event.
                        typist = before.focus(state.isFocused)
                        // Leaving the field ends the editing.
                        if (before.on && !typist.on) onEditing(false)
                    },
                textStyle = RelayType.body.copy(color = Palette.ink),
                maxLines = 8,
                cursorBrush = SolidColor(Palette.ink),
            )

            // Take focus as the field appears; a failed request is ignored.
            LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
        }

        // While the mic is held the wave stands in; after, what was heard; else why.
        val saidNow = said
        val why = card.why
        // Only one line shows, in this order: the live wave, then what was heard, then why.
        if (dictation.listening) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp),
            ) {
                DictationWave(level = dictation.level)
                Text(text = dictation.heard, color = Palette.ink, style = RelayType.meta, maxLines = 2)
            }
        } else if (saidNow != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Icon(
                    imageVector = Glyph.working,
                    contentDescription = null,
                    tint = Palette.inkMid,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    text = stringResource(R.string.work_you_said, saidNow),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                )
            }
        } else if (why != null) {
            Text(
                text = whyText(why),
                color = Palette.inkMid,
                style = RelayType.meta,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (refusal != null) {
            FaultLine(refusalWords(refusal), Modifier.padding(top = 8.dp))
        }

        // With no answers there is no answer row, no mic and no dictation refusal.
        if (card.answers.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) {
                for (answer: ProposalCard.Answer in card.answers) {
                    // Answers wait while another answer is in flight or a spoken edit is still
                    // being sent.
                    WorkPill(
                        answerWord(answer),
                        answer.isAct,
                        answerId(answer),
                        ControlKind.ANSWER,
                        !busy && said == null,
                        targetId = card.proposal.id,
                        modifier = Modifier.weight(1f),
                        onClick = { tap(proposal, card, actions, about, onEditing, typist, { typist = it }, draft, { draft = it }, answer) },
                    )
                }

                if (card.offersMic(voiceOpen)) {
                    val listening = dictation.listening
                    val lift = Palette.lift
                    val label = stringResource(R.string.work_say_the_change)
                    val hint = stringResource(R.string.work_say_the_change_hint)
                    HoldMic(
                        listening,
                        lift,
                        "work.proposal.mic",
                        { holdMic(scope, micDown, { micDown = it }, dictation, voiceOpen, asking, { permission = it }) },
                        { releaseMic(micDown, { micDown = it }, scope, dictation, proposal, actions, about, { said = it }, { draft = it }) },
                        dim = busy || said != null,
                        contentDescription = label,
                        clickLabel = hint,
                    )
                }
            }

            // Why the mic could not take what was said.
            val refusal1 = dictation.refusal
            if (refusal1 != null) {
                Text(
                    text = dictationRefusal(refusal1),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/** Opens the field on the card's words, unless a draft is already there. */
private fun startTyping(
    card: ProposalCard,
    onEditing: (Boolean) -> Unit,
    draftRead: String?,
    typistRead: ProposalTyping,
    writeDraft: (String?) -> Unit,
    writeTypist: (ProposalTyping) -> Unit,
) {
    // An existing draft is kept, so reopening the field never overwrites typed words.
    if (draftRead == null) writeDraft(card.text)
    // Typing starts only if it is off, so a second open leaves the typist as it is.
    if (!typistRead.on) writeTypist(typistRead.start())
    onEditing(true)
}

/** Stands the keyboard down, keeping the draft. */
private fun stopTyping(onEditing: (Boolean) -> Unit, typistRead: ProposalTyping, writeTypist: (ProposalTyping) -> Unit) {
    // Only the typist stops; the draft is left for the next open or the send.
    writeTypist(typistRead.stop())
    onEditing(false)
}

/**
 * Sends an answer and journals it; a dismissal also journals how it came and the
 * proposal's kind.
 */
private fun act(
    proposal: WorkProposal,
    actions: WorkActions,
    about: String,
    act: WorkAct,
    action: WorkJournal.Action,
    via: String,
    onDone: (Boolean) -> Unit = {},
) {
    // A proposal with no kind journals an empty kind. Only a dismissal records the kind and how it
    // came.
    val kind = proposal.kind ?: ""
    send(
        actions,
        act,
        about,
        action,
        { outcome ->
            WorkJournal.fields(
                action,
                outcome,
                if (action == WorkJournal.Action.ProposalDismiss) via else null,
                if (action == WorkJournal.Action.ProposalDismiss) kind else null,
            )
        },
        onDone,
    )
}

// Sends the words on screen. A send that lands clears the draft.
private fun sending(
    card: ProposalCard,
    proposal: WorkProposal,
    actions: WorkActions,
    about: String,
    onEditing: (Boolean) -> Unit,
    typistRead: ProposalTyping,
    writeTypist: (ProposalTyping) -> Unit,
    draftRead: String?,
    writeDraft: (String?) -> Unit,
    via: String,
    onDone: (Boolean) -> Unit = {},
) {
    // The keyboard comes down as you send.
    stopTyping(onEditing, typistRead, writeTypist)
    // This is read before the send, so the journal records whether the words differed from the
    // card's own.
    val drifted = card.changed
    // Any via other than "swipe" counts as a tap.
    val act: WorkAct = ProposalCard.send(proposal, draftRead, if (via == "swipe") ProposalCard.Via.Swipe else ProposalCard.Via.Tap)
    val kind = proposal.kind ?: ""
    send(
        actions,
        act,
        about,
        WorkJournal.Action.ProposalSend,
        { outcome ->
            WorkJournal.fields(WorkJournal.Action.ProposalSend, outcome, via, kind, drifted)
        },
        {
            // The draft is cleared only when the send lands. A refused send keeps what was typed
            // so it can be sent again.
            if (it) writeDraft(null)
            onDone(it)
        },
    )
}

// Opens the mic once per hold, asking for the microphone when the dictation needs it.
private fun holdMic(
    scope: CoroutineScope,
    micDown: Boolean,
    writeMicDown: (Boolean) -> Unit,
    dictation: HeldDictation,
    voiceOpen: Boolean,
    permissionLauncher: TrackedLauncher<String>,
    writePermission: (CompletableDeferred<Boolean>?) -> Unit,
) {
    // A key that repeats must not open a second mic.
    if (micDown) return
    // micDown is set before the take starts, so a repeated press during start-up returns at once.
    writeMicDown(true)
    scope.launch {
        dictation.start(voiceOpen) { askMicrophone(dictation, permissionLauncher, writePermission) }
    }
}

// Letting go hands what was heard to the card as a spoken edit.
private fun releaseMic(
    micDown: Boolean,
    writeMicDown: (Boolean) -> Unit,
    scope: CoroutineScope,
    dictation: HeldDictation,
    proposal: WorkProposal,
    actions: WorkActions,
    about: String,
    writeSaid: (String?) -> Unit,
    writeDraft: (String?) -> Unit,
) {
    // A release with no hold before it is ignored, so the take is stopped once per hold.
    if (!micDown) return
    writeMicDown(false)
    spoken(scope, dictation, proposal, actions, about, writeSaid, writeDraft)
}

/** Asks for the microphone and waits for the launcher's answer. */
internal suspend fun askMicrophone(
    dictation: HeldDictation,
    permissionLauncher: TrackedLauncher<String>,
    writePermission: (CompletableDeferred<Boolean>?) -> Unit,
): Boolean {
    // The deferred is handed over before the launch, so the launcher's callback always finds it to
    // complete. The await then suspends the dictation's start until the grant or the refusal comes
    // back.
    val deferred = CompletableDeferred<Boolean>()
    // The launcher's callback completes this one.
    writePermission(deferred)
    dictation.askedForMicrophone()
    permissionLauncher.launch("android.permission.RECORD_AUDIO")
    return deferred.await()
}

// The spoken edit: stop the take, and if it rewrites the proposal, show what was
// heard, drop the typed draft, journal it and send it. A refused send takes the
// heard words away again.
private fun spoken(
    scope: CoroutineScope,
    dictation: HeldDictation,
    proposal: WorkProposal,
    actions: WorkActions,
    about: String,
    writeSaid: (String?) -> Unit,
    writeDraft: (String?) -> Unit,
) {
    scope.launch {
        val heard = dictation.stop()
        // Nothing that rewrites the proposal, nothing sent.
        val act: WorkAct = ProposalCard.rewrite(proposal, heard) ?: return@launch
        // The heard words are shown and the typed draft is dropped before the send. While said is
        // set, the answers and the mic stay disabled.
        writeSaid(WorkWords.words(heard))
        writeDraft(null)
        journalWork(
            WorkJournal.Action.ProposalEdit,
            WorkJournal.fields(WorkJournal.Action.ProposalEdit, "ok", how = "spoken"),
        )
        // The edit was journalled just above, so the send itself journals nothing. A refused send
        // clears said, which enables the answers again; the dropped draft does not come back.
        send(actions, act, about, journal = null) { landed ->
            if (!landed) writeSaid(null)
        }
    }
}

// A tap on an answer runs that answer.
private fun tap(
    proposal: WorkProposal,
    card: ProposalCard,
    actions: WorkActions,
    about: String,
    onEditing: (Boolean) -> Unit,
    typistRead: ProposalTyping,
    writeTypist: (ProposalTyping) -> Unit,
    draftRead: String?,
    writeDraft: (String?) -> Unit,
    answer: ProposalCard.Answer,
) {
    when (answer) {
        ProposalCard.Answer.Send -> sending(card, proposal, actions, about, onEditing, typistRead, writeTypist, draftRead, writeDraft, "tap")
        ProposalCard.Answer.Edit -> {
            journalWork(
                WorkJournal.Action.ProposalEdit,
                WorkJournal.fields(WorkJournal.Action.ProposalEdit, "ok", how = "typed"),
            )
            startTyping(card, onEditing, draftRead, typistRead, writeDraft, writeTypist)
        }
        ProposalCard.Answer.Undo -> {
            stopTyping(onEditing, typistRead, writeTypist)
            // Whether there was a draft has to be read before the draft is cleared.
            val hadDraft = draftRead != null
            writeDraft(null)
            val undone = ProposalCard.undo(proposal)
            // With no proposal undo and no draft, nothing is sent and nothing is journalled.
            if (undone != null) {
                act(proposal, actions, about, undone, WorkJournal.Action.ProposalUndo, "tap")
            } else if (hadDraft) {
                // Only the local draft was undone, so that is journalled here.
                journalWork(
                    WorkJournal.Action.ProposalUndo,
                    WorkJournal.fields(WorkJournal.Action.ProposalUndo, "ok"),
                )
            }
        }
        // A Keep on a proposal with no rule does nothing.
        ProposalCard.Answer.Keep -> proposal.rule?.let {
            act(proposal, actions, about, ProposalCard.rule(it, true), WorkJournal.Action.RuleKeep, "tap")
        }
        ProposalCard.Answer.NotNow -> {
            val dismissed: WorkAct = ProposalCard.dismiss(proposal)
            act(proposal, actions, about, dismissed, WorkJournal.Action.ProposalDismiss, "tap")
        }
        ProposalCard.Answer.TakeBack -> {
            val took = ProposalCard.takeBack(proposal)
            act(proposal, actions, about, took, WorkJournal.Action.ProposalTakeBack, "tap")
        }
    }
}

/**
 * These ids tie each answer to its telemetry. The when must cover every answer.
 */
private fun answerId(a: ProposalCard.Answer): String = when (a) {
    ProposalCard.Answer.Send -> "work.proposal.send"
    ProposalCard.Answer.Edit -> "work.proposal.edit"
    ProposalCard.Answer.Undo -> "work.proposal.undo"
    ProposalCard.Answer.Keep -> "work.proposal.keep"
    ProposalCard.Answer.NotNow -> "work.proposal.not_now"
    ProposalCard.Answer.TakeBack -> "work.proposal.take_back"
}

@Composable
private fun answerWord(a: ProposalCard.Answer): String = stringResource(
    when (a) {
        ProposalCard.Answer.Send -> R.string.work_send
        ProposalCard.Answer.Edit -> R.string.work_edit
        ProposalCard.Answer.Undo -> R.string.work_undo
        ProposalCard.Answer.Keep -> R.string.work_keep
        ProposalCard.Answer.NotNow -> R.string.work_not_now
        ProposalCard.Answer.TakeBack -> R.string.work_take_back
    },
)

// The kicker names what the card came from.
@Composable
fun kickerText(k: ProposalCard.Kicker): String = when (k) {
    is ProposalCard.Kicker.NextStep -> {
        // A step with a from names it; without one, the plainer string is used.
        val base = k.from?.let {
            stringResource(R.string.work_next_step_from, k.ai, it)
        } ?: stringResource(
            R.string.work_next_step, k.ai,
        )
        // The changed word is added after one space.
        if (k.changed) "$base ${stringResource(R.string.work_changed)}" else base
    }

    ProposalCard.Kicker.NewJob -> stringResource(R.string.work_new_job)

    is ProposalCard.Kicker.FromNotes -> pluralStringResource(R.plurals.work_from_notes, k.count, k.count)

    ProposalCard.Kicker.RuleToKeep -> stringResource(R.string.work_rule_to_keep)

    ProposalCard.Kicker.SentForYou -> stringResource(R.string.work_sent_for_you)
}

@Composable
private fun whyText(w: ProposalCard.Why): String = when (w) {
    is ProposalCard.Why.YouSaid -> stringResource(R.string.work_you_said, w.said)
    is ProposalCard.Why.Said -> w.text
}

// The draft's changed words, underlined. ProposalCard owns which words those are.
private fun underlined(card: ProposalCard): AnnotatedString {
    val builder = AnnotatedString.Builder(card.text)
    // ProposalCard gives inclusive ranges, while addStyle takes an exclusive end, hence the plus
    // one: a range of 4..7 underlines characters 4 to 7 with addStyle(4, 8).
    for (range in ProposalCard.underlined(card.text, card.spans)) {
        builder.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), range.first, range.last + 1)
    }
    return builder.toAnnotatedString()
}

/** The line left by a sent card, naming who it was sent to. */
@Composable
fun ProposalSentLine(name: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
            tint = Palette.inkMid,
            modifier = Modifier.size(14.dp).width(14.dp),
        )
        Text(
            text = stringResource(R.string.work_sent_to, name),
            color = Palette.inkMid,
            style = RelayType.meta,
        )
    }
}

// The relative heights of the wave's bars; the level scales them all.
private val WAVE = listOf(0.4f, 0.8f, 0.55f, 1f, 0.45f)

@Composable
internal fun DictationWave(level: Float) {
    // The 180 ms tween smooths the jumps in the heard level.
    val animated by animateFloatAsState(level, tween(durationMillis = 180), label = "dictation-level")
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(20.dp),
    ) {
        for (bar in WAVE) {
            // The height is the level times 20 dp times the bar's share, with a 4 dp floor. At
            // level 0.5, the 0.8 bar is 8 dp; at level 0, every bar is 4 dp. At level 1 the
            // tallest bar fills the 20 dp row.
            Box(
                modifier = Modifier.width(3.dp).height(max(4f, animated * 20f * bar).dp).clip(CircleShape).background(Palette.live),
            )
        }
    }
}
