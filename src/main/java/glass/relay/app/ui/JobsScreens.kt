/*
 * Compose pieces for the jobs screens turn job values from the bridge into localized words, pick
 * glyphs for them, and draw them as cards, list rows, transcript rows, status lines and a question
 * card. The text helpers (outcomeWord, stepText, statusText, ageText and their peers) feed the
 * Text calls in the composables, so a wording change made in one helper shows everywhere that
 * helper is used. Parts that depend on time read a ticking clock from nowEvery, and animated parts
 * check reduceMotion so they can stand still. CutInMiddle measures text to shorten it in the
 * middle. QuestionCard keeps typed and chosen answers in a state map keyed by request id, or by
 * request and field, until the request changes.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import glass.relay.app.R
import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.jobs.JobPlace
import glass.relay.bridge.jobs.JobStatus
import glass.relay.bridge.jobs.JobTranscript
import glass.relay.bridge.jobs.ToolStep
import glass.relay.bridge.jobs.WorkAge
import glass.relay.bridge.jobs.WorkerCard
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import glass.relay.bridge.jobs.JobNote
import glass.relay.bridge.jobs.JobsStatus
import kotlinx.coroutines.delay
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import glass.relay.bridge.jobs.JobsState
import glass.relay.bridge.jobs.UnreachedComputer
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.ui.text.font.FontFamily
import glass.relay.bridge.jobs.RunningWork
import glass.relay.bridge.jobs.SessionRunState
import androidx.compose.material.icons.outlined.Computer
import glass.relay.bridge.computers.ComputerReach
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.material.icons.filled.Check
import androidx.compose.animation.Crossfade
import glass.relay.bridge.jobs.AgentSession
import glass.relay.bridge.jobs.JobClock
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import glass.relay.app.telemetry.Taps
import glass.relay.bridge.jobs.SessionRequest
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import glass.relay.bridge.shell.Listening

private const val ANSWER_RADIUS = 22

private const val BACK_GLYPH = 34

private const val FOLD_CHEVRON = 16

private const val SCROLL_GLYPH = 18

private val STEP_STYLE: TextStyle = RelayType.emptyLine

/** The size of the status line's glyph, inside its 24 dp box. */
private val STATUS_GLYPH_SIZE = 20.dp

/** The supervise item's trailing mark: a check while approvals are on. */
@Composable
private fun SuperviseContent(session: AgentSession) {
    if (session.approvePermissions) {
        // Nothing is drawn when approvals are off, so the menu item then shows no trailing mark at
        // all.
        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.ink)
    }
}

private fun setDraft(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Null means no choice is held; toggleChoice writes null to undo a refused toggle.
 */
private fun setFlag(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

/** A finished job's outcome in words. */
@Composable
fun outcomeWord(o: DoneOutcome): String =
  when (o) {
    DoneOutcome.Done -> stringResource(R.string.job_done)
    DoneOutcome.Partly -> stringResource(R.string.job_partly)
    DoneOutcome.Failed -> stringResource(R.string.job_failed)
    DoneOutcome.Stopped -> stringResource(R.string.job_stopped)
    // An unknown outcome gets the neutral finished word rather than a claim of success or failure.
    DoneOutcome.Unknown -> stringResource(R.string.job_finished)
  }

/** A step's drawn line — the web page when it names one, else the head plus its target. */
@Composable
fun stepText(step: ToolStep.Step): String {
  val page = step.page
  return when {
    // A non-null page takes precedence over head and target; an empty page still reads as being on
    // the web, just without a page name.
    page != null ->
      if (page.isEmpty()) {
        stringResource(R.string.job_on_the_web)
      } else {
        stringResource(R.string.job_on_the_web_page, page)
      }
    // With no target the head stands alone, so no trailing separator is drawn; with head "Read"
    // and target "a.kt" the else branch gives "Read · a.kt".
    step.target.isEmpty() -> step.head
    else -> "${step.head} \u00b7 ${step.target}"
  }
}

/** A quoted line as said, or the web page it names in fixed words. */
@Composable
fun boxLine(now: String): String {
  // When webPage finds no page the quoted text is returned verbatim; otherwise it is replaced by
  // the same fixed web wording that stepText uses.
  val page = ToolStep.webPage(now) ?: return now
  return if (page.isEmpty()) {
    stringResource(R.string.job_on_the_web)
  } else {
    stringResource(R.string.job_on_the_web_page, page)
  }
}

/** A pending card's line — translated words for a plain status, quoted words through [boxLine]. */
@Composable
private fun cardLineText(line: WorkerCard.CardLine): String =
  when (line) {
    is WorkerCard.CardLine.Said -> boxLine(line.text)
    // Plain statuses map one-to-one to fixed strings; only Said text goes through boxLine, so only
    // quoted words can turn into web-page wording.
    WorkerCard.CardLine.GettingStarted -> stringResource(R.string.job_getting_started)
    WorkerCard.CardLine.Working -> stringResource(R.string.job_working)
    WorkerCard.CardLine.WaitingOnYou -> stringResource(R.string.job_waiting_on_you)
    WorkerCard.CardLine.Idle -> stringResource(R.string.job_idle)
    is WorkerCard.CardLine.Outcome -> outcomeWord(line.outcome)
  }

/** A folded run's label — nothing, one step's line, a web page count, or a summary. */
@Composable
private fun foldText(words: JobTranscript.FoldWords): String =
  when (words) {
    // An empty label leaves the fold row's middle-cut text blank, while the chevron still shows if
    // the fold opens.
    JobTranscript.FoldWords.Nothing -> ""
    is JobTranscript.FoldWords.One -> stepText(words.step)
    is JobTranscript.FoldWords.WebPages -> stringResource(R.string.job_web_pages, words.count)
    is JobTranscript.FoldWords.Summed -> summaryText(words.summary)
  }

/** The fixed summary line for a run of same-kind steps. */
@Composable
fun summaryText(summary: ToolStep.Summary): String {
  // Each kind has a separate string for exactly one step and a formatted one for every other
  // count, including zero; for example three Read steps give job_steps_read with 3, and one Change
  // step gives job_steps_change_one with no argument.
  val count = summary.count
  return when (summary.kind) {
    ToolStep.Kind.Read ->
      if (count == 1) {
        stringResource(R.string.job_steps_read_one)
      } else {
        stringResource(R.string.job_steps_read, count)
      }
    ToolStep.Kind.Change ->
      if (count == 1) {
        stringResource(R.string.job_steps_change_one)
      } else {
        stringResource(R.string.job_steps_change, count)
      }
    ToolStep.Kind.Run ->
      if (count == 1) {
        stringResource(R.string.job_steps_run_one)
      } else {
        stringResource(R.string.job_steps_run, count)
      }
    ToolStep.Kind.Delegate ->
      if (count == 1) {
        stringResource(R.string.job_steps_delegate_one)
      } else {
        stringResource(R.string.job_steps_delegate, count)
      }
    ToolStep.Kind.Other ->
      if (count == 1) {
        stringResource(R.string.job_step_one)
      } else {
        stringResource(R.string.job_steps, count)
      }
  }
}

/**
 * Your AI has a fixed phrase; a computer place puts its name into a formatted sentence.
 */
@Composable
private fun placeText(place: JobPlace): String =
  when (place) {
    JobPlace.YourAI -> stringResource(R.string.job_on_your_ai)
    is JobPlace.Computer -> stringResource(R.string.job_on_your_computer, place.name)
  }

/**
 * The worker's state in words, with WHERE it works appended when a place is known.
 */
@Composable
private fun statusText(status: JobStatus): String {
  // The base word comes from the status kind alone; a NotAnswering status names its computer when
  // it has one and otherwise uses the generic sentence.
  val base =
    when (val kind = status.kind) {
      JobStatus.Kind.Working -> stringResource(R.string.job_working)
      JobStatus.Kind.Stopping -> stringResource(R.string.job_stopping)
      JobStatus.Kind.Waiting -> stringResource(R.string.job_waiting_on_you)
      is JobStatus.Kind.Finished -> outcomeWord(kind.outcome)
      JobStatus.Kind.Offline -> stringResource(R.string.job_offline)
      is JobStatus.Kind.NotAnswering ->
        kind.computer?.let { stringResource(R.string.job_computer_not_answering, JobPlaceName.raised(it)) }
          ?: stringResource(R.string.job_not_answering)
    }
  // A known place is joined after a middle dot, giving for example the working word, a dot, then
  // the place sentence; without a place the base word stands alone.
  val at = status.place
  return if (at == null) base else "$base \u00b7 ${placeText(at)}"
}

/** How old the work is, in words. */
@Composable
fun ageText(age: WorkAge): String =
  when (age) {
    // The short visual form; ageSpoken gives the matching spoken form, and callers pair the two as
    // text and content description.
    WorkAge.JustNow -> stringResource(R.string.job_age_now)
    is WorkAge.Minutes -> stringResource(R.string.job_age_minutes, age.n)
    is WorkAge.Hours -> stringResource(R.string.job_age_hours, age.n)
    is WorkAge.Days -> stringResource(R.string.job_age_days, age.n)
  }

/** The age as a phrase meant to be spoken. */
@Composable
fun ageSpoken(age: WorkAge): String = when (age) {
    // Plural resources receive the count twice, once to pick the plural form and once as the
    // format argument.
    WorkAge.JustNow -> stringResource(R.string.job_age_now_spoken)
    is WorkAge.Minutes -> pluralStringResource(R.plurals.job_age_minutes_spoken, age.n, age.n)
    is WorkAge.Hours -> pluralStringResource(R.plurals.job_age_hours_spoken, age.n, age.n)
    is WorkAge.Days -> pluralStringResource(R.plurals.job_age_days_spoken, age.n, age.n)
}

/**
 * A one-line summary of the jobs: for a single job its title (or the waiting sentence with the
 * title), otherwise the number of jobs.
 */
@Composable
fun jobsStatusText(s: JobsStatus): String = when (s) {
    is JobsStatus.Waiting -> if (s.count == 1) {
        // One waiting job shows a sentence with its title; several show only their count.
        stringResource(R.string.jobs_waiting_one, s.title)
    } else {
        stringResource(R.string.jobs_waiting_many, s.count)
    }
    is JobsStatus.Running -> if (s.count == 1) {
        // A single running job shows its raw title, which is not a translated string.
        s.title
    } else {
        stringResource(R.string.jobs_running_many, s.count)
    }
}

/** One job's note, said whole. */
@Composable
internal fun noteText(note: JobNote): String = when (note) {
    // A fault reuses the session line wording from sessionLineText, so a job note and a session
    // line read the same.
    JobNote.Delivered -> stringResource(R.string.job_delivered)
    JobNote.Queued -> stringResource(R.string.job_queued)
    is JobNote.Fault -> sessionLineText(note.line)
}

/**
 * Done, partly done and unknown outcomes all get the check mark; failed and stopped each get
 * their own glyph.
 */
fun outcomeGlyph(o: DoneOutcome): ImageVector = when (o) {
    DoneOutcome.Done, DoneOutcome.Partly, DoneOutcome.Unknown -> Icons.Outlined.CheckCircle
    DoneOutcome.Failed -> Icons.Outlined.ErrorOutline
    DoneOutcome.Stopped -> Icons.Outlined.StopCircle
}

/**
 * Running, Quiet and Unknown share the working glyph; whether it turns is decided by the caller,
 * which turns it only when both spin and card.runs hold.
 */
private fun cardGlyph(card: WorkerCard): ImageVector = when (val phase = card.phase) {
    WorkerCard.Phase.Running, WorkerCard.Phase.Quiet, WorkerCard.Phase.Unknown -> Glyph.working
    WorkerCard.Phase.Idle -> Icons.Outlined.RadioButtonUnchecked
    WorkerCard.Phase.Waiting -> Icons.AutoMirrored.Outlined.HelpOutline
    is WorkerCard.Phase.Finished -> outcomeGlyph(phase.outcome)
}

/**
 * NotAnswering also uses the working glyph; StatusLine colours it with the live colour when the
 * status is a fault.
 */
private fun statusGlyph(s: JobStatus): ImageVector = when (val kind = s.kind) {
    JobStatus.Kind.Working, is JobStatus.Kind.NotAnswering -> Glyph.working
    JobStatus.Kind.Stopping -> Icons.Outlined.StopCircle
    JobStatus.Kind.Waiting -> Icons.AutoMirrored.Outlined.HelpOutline
    is JobStatus.Kind.Finished -> outcomeGlyph(kind.outcome)
    JobStatus.Kind.Offline -> Icons.Outlined.WifiOff
}

/**
 * Whether the person asked the phone to be still.
 *
 * Read from the animator duration scale: a scale of zero means animations are turned off.
 */
@Composable
fun reduceMotion(): Boolean {
    // The context is the remember key, so the setting is read once per context and a change made
    // while the screen stays composed is not seen.
    val context = LocalContext.current
    return remember(context) {
        // The default of 1f counts as motion allowed when the setting is absent; only an exact 0f
        // scale turns motion off.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/**
 * A small icon that turns once every 2.4s while `spinning` is set, and stands still otherwise
 * or when reduced motion is on.
 */
@Composable
fun TurningIcon(glyph: ImageVector, tint: Color, spinning: Boolean, size: Int = 20) {
    // The infinite transition exists only inside this branch, so turning spin off drops it, and
    // turning spin back on starts a new turn from 0 degrees.
    val spin = spinning && !reduceMotion()
    val angle = if (spin) {
        // One full 360 degree turn per 2400 ms with linear easing and a restart, so the icon turns
        // at an even 0.15 degrees per millisecond.
        rememberInfiniteTransition(label = "turning").animateFloat(
            0f,
            360f,
            infiniteRepeatable(
                animation = tween(durationMillis = 2400, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "angle",
        ).value
    } else {
        0f
    }
    // The size parameter counts in dp, and the rotation is applied after sizing, around the icon's
    // centre.
    Icon(glyph, null, modifier = Modifier.size(size.dp).rotate(angle), tint = tint)
}

/**
 * The current time in milliseconds, refreshed every [everyMs] while [ticking] is set, and read
 * once more when ticking stops.
 */
@Composable
fun nowEvery(everyMs: Long, ticking: Boolean = true): Long {
    // The initial value is read at first composition. everyMs and ticking are keys, so changing
    // either cancels the producer and starts a new one; within one producer ticking never changes.
    val now by produceState(System.currentTimeMillis(), everyMs, ticking) {
        // In a producer started with ticking true this loop runs until the producer is cancelled
        // by a key change or by leaving composition, so the read after it is reached only in a
        // producer started with ticking false.
        while (ticking) {
            value = System.currentTimeMillis()
            delay(everyMs)
        }
        value = System.currentTimeMillis()
    }
    return now
}

/**
 * A tappable rounded card for one worker: an optional live frame, then the glyph, title and age,
 * then a state line. spin is the caller's switch for motion; the glyph turns and a frame job is
 * passed only when spin and card.runs both hold, otherwise the job is null.
 */
@Composable
fun WorkerCardView(card: WorkerCard, phrase: String, spin: Boolean, onOpen: () -> Unit) {
    // A card without its own title shows the phrase the caller passes.
    val title = card.title ?: phrase
    val openCta = stringResource(R.string.jobs_opens_conversation)
    // Live picture of the worker, only while the card's job is running.
    val frame = rememberBrowserFrame(
        job = card.watchJob.takeIf { spin && card.runs },
        everyMs = 5000L,
    )
    // clip comes before background so the fill is rounded; tapClickable comes before padding so
    // the padded area is part of the tap target; animateContentSize animates height changes such
    // as a frame appearing or a state line disappearing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .tapClickable(
                id = "session.worker_card_view",
                kind = ControlKind.GO,
                item = card.rowID,
                label = openCta,
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(20.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The live picture above the words.
        frame?.let { LiveFrame(it) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.width(24.dp).padding(top = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A fault wins over an unknown phase, so a faulted card is tinted live even when
                // its phase is unknown.
                val glyphTint = when {
                    card.isFault -> Palette.live
                    card.phase == WorkerCard.Phase.Unknown -> Palette.inkDim
                    else -> Palette.inkMid
                }
                // The glyph turns only while the worker runs.
                TurningIcon(cardGlyph(card), glyphTint, spinning = spin && card.runs)
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        text = title,
                        style = RelayType.rowTitle,
                        color = Palette.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Screen readers hear the spoken form of the age.
                    card.sinceMs?.let { since ->
                        val age = WorkAge.of(since, nowEvery(30_000))
                        // WorkAge.of can give null for the start and now pair, and then no age is
                        // drawn.
                        if (age != null) {
                            val spoken = ageSpoken(age)
                            Text(
                                text = ageText(age),
                                style = RelayType.time,
                                color = Palette.inkDim,
                                modifier = Modifier.semantics {
                                    contentDescription = spoken
                                },
                            )
                        }
                    }
                }
                // The state row exists only when there are state words, a line, or both.
                if (card.stateWords != null || card.line != null) {
                    Row(verticalAlignment = Alignment.Top) {
                        card.stateWords?.let { words ->
                            val fault = card.isFault
                            Text(
                                text = outcomeWord(words),
                                style = RelayType.body,
                                color = if (fault) Palette.live else Palette.inkMid,
                                maxLines = 1,
                            )
                            // The middle-dot separator is drawn only when state words and a line
                            // both exist, so a lone part never shows a stray dot.
                            if (card.line != null) {
                                Text(
                                    text = " · ",
                                    style = RelayType.body,
                                    color = Palette.inkMid,
                                    maxLines = 1,
                                )
                            }
                        }
                        // Only this part ellipsizes; the state words before it keep one line
                        // without an overflow setting.
                        card.line?.let { line ->
                            Text(
                                text = cardLineText(line),
                                style = RelayType.body,
                                color = Palette.inkMid,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Part of the JobsScreens file: the PushedBar composable, a top bar with a
// back button, a centred title and a trailing slot for extra content.
@Composable
fun PushedBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit = {}) {
    // Label shared by the tap tracking and the accessibility description.
    val backStr = stringResource(R.string.job_back)
    // Three layers share one box: the back button at the start, the title centred, and the
    // trailing slot at the end. The heightIn minimum keeps a 44 dp touch height.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .heightIn(min = 44.dp),
    ) {
        // clip is applied before background and tapClickable, so both the fill and the press
        // feedback are circular.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clip(CircleShape)
                .background(Palette.surface)
                .tapClickable(
                    id = "session.pushed_bar",
                    kind = ControlKind.GO,
                    label = backStr,
                    role = androidx.compose.ui.semantics.Role.Button,
                    onClick = onBack,
                )
                .semantics { contentDescription = backStr },
            contentAlignment = Alignment.Center,
        ) {
            // A 34 dp glyph inside the 44 dp circle; its own description is null because the
            // circle already carries the back label.
            Icon(Glyph.back, contentDescription = null, Modifier.size(34.dp), tint = Palette.ink)
        }
        // The 52 dp of padding on each side clears the 44 dp back button plus 8 dp, so a long
        // title ellipsizes before it would run under the button.
        Text(
            title,
            color = Palette.ink,
            style = RelayType.headline,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 52.dp),
        )
        // The trailing content keeps its own size and is aligned to the end.
        Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
    }
}

/**
 * The work list: an optional pushed bar, then either an empty state or a lazy list of running-work
 * rows followed by unreached computers. When onBack is null no bar is drawn.
 */
@Composable
fun JobsListScreen(
    state: JobsState,
    onOpen: (String) -> Unit,
    onBack: (() -> Unit)?
) {
    // workList gives both the openable rows and the unreached computers, and isEmpty decides which
    // layout is shown.
    val list = state.workList()
    val ground = Palette.ground
    // weight(1f) gives the list a bounded height inside the Column so it can scroll.
    Column(modifier = Modifier.fillMaxSize().background(ground)) {
        if (onBack != null) {
            PushedBar(stringResource(R.string.jobs_title), onBack)
        }
        // weight(1f) lets the empty state fill the space under the bar, so it is centred in that
        // space and not in the whole screen.
        if (list.isEmpty) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                EmptyState(Glyph.working, R.string.jobs_nothing_running)
            }
            // Returning here also skips the 30 s clock, so an empty list does not tick.
            return@Column
        }
        // Ticks every 30 s so relative ages re-render without a data change.
        val now = nowEvery(30_000L)
        // A single now value is passed to every row, so all ages in one frame are measured from
        // the same moment.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Keying by row id keeps each row's composition with its session when the list
            // reorders; the click passes that same id back to onOpen.
            items(list.rows, key = { it.id }) { row -> WorkListRow(row, now) { onOpen(row.id) } }
            // Unreached rows carry no session id, so they are keyed by the computer's name.
            items(list.unreached, key = { "unreached.${it.name}" }) { u ->
                UnreachedComputerRow(u)
            }
        }
    }
}

/**
 * A dimmed, non-tappable row for a computer that could not be reached: a grey dot, its name and a
 * fixed sentence.
 */
@Composable
private fun UnreachedComputerRow(u: UnreachedComputer) {
    // The first padding sits outside the wash as a margin and the second sits inside it, so the
    // grey band is inset 16 by 8 dp and its text another 12 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            // A grey wash rather than a status border.
            .background(Palette.ink.copy(alpha = 0.10f))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain grey dot: an unreached computer has no session to draw an identity from.
        Box(Modifier.size(10.dp).clip(CircleShape).background(Palette.inkDim))
        // A fixed 12 dp gap between the dot and the text column.
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                u.name,
                color = Palette.inkDim,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.jobs_computer_unreached),
                color = Palette.inkDim,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// One row of the work list: session title, run state and machine, and how long ago the
// session was active. The row is tappable only when the work opens.
@Composable
internal fun WorkListRow(work: RunningWork, nowMs: Long, onClick: () -> Unit) {
    // A waiting session changes both the action word and the icon, which becomes a hand; every
    // other run state reads as working.
    val session = work.session
    val waiting = session.state == SessionRunState.Waiting
    val action = stringResource(if (waiting) R.string.job_waiting_on_you else R.string.job_working)
    // Without a machine the meta line shows only the action; Your AI has a fixed name and a named
    // machine uses its own name.
    val machineName = when (val m = work.machine) {
        null -> null
        RunningWork.Machine.YourAI -> stringResource(R.string.jobs_your_ai)
        is RunningWork.Machine.Named -> m.name
    }
    // Only work that opens gets a click target and button role; other rows are plain and also show
    // no chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (work.opens) Modifier.tapClickable("session.work_list_row", ControlKind.GO, work.id, role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (waiting) Icons.Outlined.PanTool else Glyph.working,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Palette.inkMid,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = session.title,
                style = RelayType.rowTitle,
                color = Palette.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With a machine the line reads as the action, a middle dot, then the machine name;
            // otherwise it shows the action alone.
            Text(
                text = if (machineName == null) action else "$action \u00b7 $machineName",
                style = RelayType.meta,
                color = Palette.inkMid,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Time since last activity, shown compactly and read out in full by accessibility services.
        WorkAge.of(session.lastActiveMs, nowMs)?.let { age ->
            val spoken = ageSpoken(age)
            // Digits in a monospace font have equal widths, so ages line up from row to row.
            Text(
                text = ageText(age),
                style = RelayType.body.copy(fontFamily = FontFamily.Monospace),
                color = Palette.inkMid,
                modifier = Modifier.semantics { contentDescription = spoken },
            )
        }
        if (work.opens) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Palette.inkMid,
            )
        }
    }
}

// Row telling the user a computer could not be reached: an icon, a title and a
// line describing the situation, merged into one node for screen readers.
@Composable
fun UnreachedRow(computer: UnreachedComputer) {
    // Merging the descendants makes the icon and both lines one accessibility node, read as a
    // single item.
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Computer, null,
            Modifier.size(20.dp), tint = Palette.inkMid,
        )
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.jobs_could_not_reach, computer.name),
                color = Palette.ink, style = RelayType.rowTitle,
            )
            // The second line's text comes from keyed, using a key that ComputerReach builds from
            // the computer's name.
            Text(
                keyed(ComputerReach.sentenceKey(computer.name)),
                color = Palette.inkMid, style = RelayType.meta,
            )
        }
    }
}

/**
 * One status item: a 24 dp glyph box and a single line of words. Fault statuses are drawn in the
 * live colour, and the glyph turns when status.turns is set.
 */
@Composable
internal fun StatusLine(status: JobStatus, success: Boolean) {
    val label = statusText(status)
    Row(
        // Merge the children so the row is read as a single status item.
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SuccessMark is always composed so it can animate both in and out; the turning icon is
        // drawn only while success is false.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            SuccessMark(visible = success)
            if (!success) {
                TurningIcon(
                    statusGlyph(status),
                    if (status.isFault) Palette.live else Palette.inkMid,
                    status.turns,
                )
            }
        }
        Text(
            text = label,
            style = RelayType.body,
            color = if (status.isFault) Palette.live else Palette.inkMid,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Animated mark shown in the status box on success.
 */
@Composable
private fun SuccessMark(visible: Boolean) {
    val reduceMotion = reduceMotion()
    // The entry fades in over 240 ms and, unless motion is reduced, also grows from 90 % scale
    // over the same 240 ms; the exit fades out over 200 ms.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(240)) +
            if (reduceMotion) {
                // With reduced motion the entry keeps only the fade.
                EnterTransition.None
            } else {
                scaleIn(initialScale = 0.9f, animationSpec = tween(240))
            },
        exit = fadeOut(tween(200)),
    ) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            tint = Palette.inkMid,
            modifier = Modifier.size(STATUS_GLYPH_SIZE),
        )
    }
}

// Draws a job's current step and its elapsed-time line in a column.
@Composable
internal fun JobNow(
  step: ToolStep.Step?,
  session: AgentSession,
  stepCount: Int?,
  running: Boolean,
  overrideText: String? = null
) {
  // A column with the current step's line and a step count and elapsed time line, ticking once a
  // second only while running.
  Column(
    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp)
  ) {
    // An override text takes precedence over the step's own wording; with neither, no step line is
    // drawn.
    val text = overrideText ?: step?.let { stepText(it) }
    if (text != null) {
      // Crossfade blends between successive step strings over 200 ms, keyed on the string itself,
      // so an unchanged string does not animate.
      Crossfade(
        targetState = text,
        animationSpec = tween(200),
        label = "step"
      ) { shown -> Text(shown, color = Palette.inkDim, style = RelayType.time) }
    }
    // Passing running as the ticking flag stops the one-second clock when the job stops; JobClock
    // then turns the seconds and step count into a line, which may be null.
    val line = JobClock.line(stepCount, JobClock.seconds(session, nowEvery(1_000L, running)))
    if (line != null) {
      val time = line.time
      // Zero steps shows only the time, or an empty string when there is no time; no time shows
      // only the count; otherwise both are formatted together, so 3 steps with time t give
      // job_steps_time with 3 and t, and 1 step gives job_step_one_time with t.
      val steps = when {
        line.steps == 0 -> time ?: ""
        time == null -> if (line.steps == 1) {
          stringResource(R.string.job_step_one)
        } else {
          stringResource(R.string.job_steps, line.steps)
        }
        line.steps == 1 -> stringResource(R.string.job_step_one_time, time)
        else -> stringResource(R.string.job_steps_time, line.steps, time)
      }
      Text(text = steps, color = Palette.inkDim, style = RelayType.time)
    }
  }
}

/**
 * A solid band of the ground colour followed by a band that fades from the
 * ground colour to transparent.
 */
@Composable
internal fun HeaderFade() {
    // Meant to lie over the top of scrolled content, so rows fade in under a header instead of
    // being cut hard.
    val ground = Palette.ground
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(ground),
        )
        // The gradient runs from the full ground colour to the same colour at zero alpha over 16
        // dp, avoiding a grey band midway.
        Box(
            Modifier
                .fillMaxWidth()
                .height(16.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(ground, ground.copy(alpha = 0f)),
                    ),
                ),
        )
    }
}

/**
 * Trims [by] off both the top and the bottom of the measured height and
 * shifts the content up by [by], so the reported size is smaller than what is
 * drawn.
 */
internal fun Modifier.tucked(by: Dp): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // For example, by = 4 dp at a density of 2 gives a pull of 8 px; a 100 px child reports 84
        // px and is placed at y = -8, so it draws from -8 to 92 and spills 8 px past each edge.
        val pull = by.roundToPx()
        // coerceAtLeast keeps the height non-negative when the content is shorter than twice the
        // pull; a 10 px child with an 8 px pull reports 0.
        val height = (placeable.height - pull * 2).coerceAtLeast(0)
        layout(placeable.width, height) {
            // Layout does not clip, so the parts outside the reported bounds still draw and may
            // overlap neighbours.
            placeable.place(0, -pull)
        }
    }

/**
 * Text that is shortened in the middle with an ellipsis, rather than at the
 * end, when it does not fit in [maxLines] at the available width.
 */
@Composable
internal fun CutInMiddle(
    text: String,
    style: TextStyle,
    color: Color,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // maxWidth is Int.MAX_VALUE when the parent sets no width bound, and that case is treated
        // as fitting.
        val width = constraints.maxWidth
        // Fits when the measured text shows no visual overflow at this width within maxLines.
        fun fits(candidate: String): Boolean =
            !measurer.measure(
                candidate,
                style = style,
                maxLines = maxLines,
                constraints = Constraints(maxWidth = width),
            ).hasVisualOverflow
        // Remembered per text, style, width and maxLines, so the search reruns only when one of
        // those changes.
        val shown = remember(text, style, width, maxLines) {
            // With an unbounded width the text is shown whole.
            if (width == Int.MAX_VALUE || fits(text)) return@remember text
            // Binary search for the longest number of kept characters that fits.
            var keep = text.length
            var length = 0
            while (length < keep) {
                // Rounding up ensures each pass narrows the range; with length 0 and keep 10 the
                // trial is 5, and success sets length to 5 while failure sets keep to 4.
                val trial = (length + keep + 1) / 2
                // The head gets the larger half of the trial count and the tail the rest, so a
                // trial of 5 keeps 3 leading and 2 trailing characters; trimming drops spaces next
                // to the ellipsis.
                val head = text.take((trial + 1) / 2).trimEnd()
                val tail = text.takeLast(trial / 2).trimStart()
                if (fits("$head\u2026$tail")) length = trial else keep = trial - 1
            }
            // The loop ends with length equal to keep. When nothing fits, length is 0 and the
            // result is the ellipsis alone.
            val head = text.take((length + 1) / 2).trimEnd()
            val tail = text.takeLast(length / 2).trimStart()
            "$head\u2026$tail"
        }
        // The end ellipsis still applies if even the chosen string overflows, as it can when
        // length ends at 0.
        Text(
            shown,
            // The full text stays available to screen readers.
            modifier = Modifier.semantics { contentDescription = text },
            color = color,
            style = style,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One row of the transcript, by role. A "user" line sits on the right in a rounded
 * bubble on the surface tone; any other line is rendered as markdown, marked as
 * streaming until it has settled.
 */
@Composable
internal fun SaidRow(line: JobTranscript.Said) {
    // The role is compared to the exact string "user"; any other value, whatever its casing, takes
    // the markdown branch.
    if (line.role == "user") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // A user line keeps some distance from the far edge.
                .padding(start = 32.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // SelectionContainer lets the user select and copy the bubble's text.
            SelectionContainer {
                Text(
                    line.text,
                    modifier = Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(Palette.surface)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Palette.ink,
                    style = RelayType.body,
                )
            }
        }
    } else {
        SelectionContainer {
            ChatMarkdownText(
                source = line.text,
            )
        }
    }
}

/**
 * One folded run of steps in the transcript: a middle-cut label with a chevron, and when expanded,
 * each step on its own line. Only folds that open respond to taps or draw the step list.
 */
@Composable
internal fun FoldRow(fold: JobTranscript.Fold, expanded: Boolean, onClick: () -> Unit) {
    // The state words become the row's state description and the hint its tap label, so screen
    // readers hear both the current state and what a tap will do.
    val stateWords = stringResource(if (expanded) R.string.job_expanded else R.string.job_collapsed)
    val hint = stringResource(if (expanded) R.string.job_steps_hides else R.string.job_steps_shows)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    // Only folds that can open are tappable and announce their state.
                    if (fold.opens) {
                        Modifier
                            .heightIn(min = 44.dp)
                            .tapClickable(
                                label = hint,
                                role = Role.Button,
                                id = "session.fold_row",
                                kind = ControlKind.SET,
                                item = fold.id,
                                onClick = onClick,
                            ).semantics(mergeDescendants = true) { stateDescription = stateWords }
                    } else {
                        Modifier
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight with fill = false lets the label shrink to leave room for the chevron without
            // stretching, so the chevron sits right after the text.
            CutInMiddle(
                text = foldText(fold.words),
                style = RelayType.meta,
                color = Palette.inkMid,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (fold.opens) {
                Icon(
                    imageVector = if (expanded) Glyph.less else Glyph.more,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.inkDim,
                )
            }
        }
        // Both conditions are required, so an expanded fold that cannot open draws only its label.
        if (expanded && fold.opens) {
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each step is cut in the middle on one line, indented 12 dp under the label.
                for (step in fold.steps) {
                    CutInMiddle(
                        text = stepText(step),
                        style = RelayType.meta,
                        color = Palette.inkMid,
                    )
                }
            }
        }
    }
}

/**
 * A more button that opens a menu with one supervise item. The open flag is local to this
 * composable and is not keyed to the session.
 */
@Composable
internal fun SuperviseMenu(session: AgentSession, onSet: (Boolean) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val label = stringResource(R.string.job_more)
    Box(
        Modifier
            .size(44.dp)
            .tapClickable("session.menu", ControlKind.SET, role = Role.Button, label = label) { open = true }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.MoreHoriz, null, Modifier.size(18.dp), tint = Palette.ink)
        // The menu is anchored to this 44 dp box, and a dismissal closes it without changing any
        // setting.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = Palette.raised) {
            // Closes the menu and flips the session's permission-approval setting.
            TrackedDropdownMenuItem(
                id = "session.supervise",
                kind = ControlKind.CONSENT,
                text = { Text(stringResource(R.string.job_supervise)) },
                onClick = { open = false; onSet(!session.approvePermissions) },
                trailingIcon = { SuperviseContent(session) }
            )
        }
    }
}

private fun readDraft(drafts: MutableState<String>): String = drafts.value

private fun readFlag(flags: MutableState<Boolean?>): Boolean? = flags.value

/**
 * Both reads take the draft's value before onSubmit runs, so sent holds exactly what was submitted
 * even if onSubmit changes the draft; the draft is not cleared here.
 */
private fun submitDraft(
    onSubmit: (String) -> Unit,
    draft: MutableState<String>,
    sent: MutableState<String>,
) {
    // Remembers what was sent, then hands the typed text on.
    Taps.submitted("session.composer")
    setDraft(sent, readDraft(draft))
    onSubmit(readDraft(draft))
}

/**
 * A card for a pending request: the prompt, then either a note saying where to answer or the
 * answer controls. choice pills and the send button are disabled while locked; the card scrolls
 * inside maxHeight when one is given.
 */
@Composable
internal fun QuestionCard(
    request: SessionRequest,
    session: AgentSession,
    locked: Boolean,
    maxHeight: Dp,
    onSubmit: (SessionRequest, String?, String?) -> Unit,
) {
    // Answers are kept per request id and start empty for a new request.
    val answers = remember(request.id) { mutableStateMapOf<String, String>() }
    // heightIn applies only for a specified maxHeight; verticalScroll comes after clip and
    // background so content scrolls inside the rounded card, and the padding scrolls with the
    // content.
    Column(
        modifier =
            Modifier
                    .fillMaxWidth()
                    .then(if (maxHeight != Dp.Unspecified) Modifier.heightIn(max = maxHeight) else Modifier)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Palette.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text = request.prompt, color = Palette.ink, style = RelayType.headline)
        // An unreplyable request shows only the prompt and, when present, the place note, with no
        // pills or fields.
        if (!request.replyable) {
            // A request that can't be answered here only says where it can be answered,
            // and only when that place has a name.
            val there = JobPlace.words(session.computer)
            if (there != null) {
                Text(
                    text = stringResource(R.string.job_answer_there, JobPlaceName.raised(there)),
                    color = Palette.inkMid,
                    style = RelayType.body,
                )
            }
            return@Column
        }
        Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first immediate choice is drawn as primary; each sends its choice id with no
            // text, and remember keeps the click lambda the same across recompositions.
            request.immediateChoices.forEachIndexed { index, choice ->
                val choiceLabel = choice.label
                Pill(
                    label = choiceLabel,
                    primary = index == 0,
                    enabled = !locked,
                    tag = "session.request.choice",
                    kind = ControlKind.ANSWER,
                    detail = "${request.id}.${choice.id}",
                    onClick = remember(onSubmit, request, choice) {
                        { onSubmit(request, choice.id, null) }
                    },
                )
            }
            // A permission request gets only the choice pills above, with no text entry and no
            // send button.
            if (!request.permission) {
                // Without fields a single free answer is stored under the bare request id.
                if (request.fields.isEmpty()) {
                    val value = answers[request.id].orEmpty()
                    AnswerField(
                        value = value,
                        onChange = remember(answers, request) { { answers[request.id] = it } },
                    )
                } else {
                    // Each field shows its prompt, its preset choices and a free-text answer.
                    for (field in request.fields) {
                        // Field answers use the key request id, slash, field id, so they stay
                        // apart from the bare-id key and from other fields.
                        val key = "${request.id}/${field.id}"
                        Text(text = field.prompt, color = Palette.inkMid, style = RelayType.meta)
                        // Tapping a preset writes its text into the field's answer, replacing
                        // whatever was typed; the telemetry detail uses the preset's index.
                        field.choices.forEachIndexed { index, answer ->
                            Pill(
                                label = answer,
                                primary = false,
                                enabled = !locked,
                                tag = "session.request.field_choice",
                                kind = ControlKind.ANSWER,
                                detail = "$key.$index",
                                onClick = remember(answers, key, answer) {
                                    { answers[key] = answer }
                                },
                            )
                        }
                        AnswerField(
                            value = answers[key].orEmpty(),
                            onChange = remember(answers, key) { { answers[key] = it } },
                        )
                    }
                }
                // answerText builds the reply from the map and gives null when there is nothing to
                // send, which disables the send pill.
                val assembled = request.answerText(answers)
                // The click lambda is remembered with assembled as a key, so it always sends the
                // latest assembled text.
                Pill(
                    label = stringResource(R.string.job_send_answer),
                    primary = true,
                    enabled = assembled != null && !locked,
                    tag = "session.request.send",
                    kind = ControlKind.ANSWER,
                    detail = request.id,
                    onClick = remember(assembled, onSubmit, request) {
                        { assembled?.let { onSubmit(request, null, it) } }
                    },
                )
            }
        }
    }
}

private fun readAnswer(drafts: MutableState<String>): String = drafts.value

/**
 * The flag takes the new value before onToggle runs, so the choice shows at once; an accepted
 * toggle leaves it there, and a refusal resets it to null, not to the value it held before.
 */
private fun toggleChoice(
    onToggle: (Boolean, (Boolean) -> Unit) -> Unit,
    flag: MutableState<Boolean?>,
    value: Boolean,
) {
    setFlag(flag, value)
    onToggle(value) { accepted ->
        // A refused toggle leaves the flag unset again.
        if (!accepted) {
            setFlag(flag, null)
        }
    }
}

/**
 * A rounded input box with a placeholder drawn under the text field in the same box.
 */
@Composable
private fun AnswerField(value: String, onChange: (String) -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Palette.lift)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder shows only while the value is empty; both children align to the start,
        // so the cursor sits over the placeholder.
        if (value.isEmpty()) {
            Text(
                stringResource(R.string.job_answer_placeholder),
                color = Palette.inkDim,
                maxLines = 1,
                style = RelayType.body,
            )
        }
        // BasicTextField draws no background of its own, so the surrounding box supplies the
        // rounded fill; input grows to at most four lines.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = RelayType.body.copy(color = Palette.ink),
            maxLines = 4,
            cursorBrush = SolidColor(Palette.ink),
        )
    }
}

/**
 * Compact jobs status row: a status dot when [showDot] is set, otherwise a hand
 * icon while a job is waiting or the working glyph. Tapping it calls [onOpen].
 */
@Composable
fun JobsStatusLine(status: JobsStatus, onOpen: () -> Unit, showDot: Boolean = false) {
    // The hint is the tap label; the status words become the merged content description.
    val openHint = stringResource(R.string.jobs_opens_running)
    val statusText = jobsStatusText(status)
    // With the dot shown, the spoken text wraps the status words in the recording sentence;
    // otherwise they are spoken as written.
    val a11yText = if (showDot) stringResource(R.string.status_recording_named, statusText) else statusText
    Row(
        Modifier.clip(CircleShape).tapClickable(
            id = "session.jobs_status_line",
            kind = ControlKind.GO,
            label = openHint,
            role = Role.Button,
            onClick = onOpen,
        ).semantics(mergeDescendants = true) {
            contentDescription = a11yText
        }.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (showDot) {
            StatusDot()
        } else {
            // A waiting status shows the hand; running shows the working glyph, drawn still at 14
            // dp.
            val icon = if (status is JobsStatus.Waiting) Icons.Outlined.PanTool else Glyph.working
            Icon(icon, null, Modifier.size(14.dp), tint = Palette.inkMid)
        }
        Text(statusText, color = Palette.inkMid, style = RelayType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The listening state line: an optional live dot and a one-line status word.
 *  Tapping it calls [onOpen]. */
@Composable
fun ListeningLine(
    listening: Listening,
    onOpen: () -> Unit,
) {
    // The words serve as both the visible line and the merged description, and the settings hint
    // is the tap label.
    val opens = stringResource(R.string.settings_opens)
    val words = listeningWords(listening)
    // The dot shows only while listening is active; the words are the merged description.
    Row(
        Modifier
            .clip(CircleShape)
            .tapClickable(
                id = "session.listening_line.status",
                kind = ControlKind.GO,
                role = Role.Button,
                label = opens,
                onClick = onOpen,
            )
            .semantics(mergeDescendants = true) { contentDescription = words }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only the active state gets the dot; its words are shown either way.
        if (listening.active) StatusDot()
        // softWrap false with one line keeps the words on a single line, ending in an ellipsis
        // when they are too long.
        Text(
            text = words,
            style = RelayType.meta,
            color = Palette.inkMid,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Only the wake state inserts a value, its phrase, into the sentence; the others use fixed
 * strings.
 */
@Composable
fun listeningWords(listening: Listening): String = when (listening) {
    is Listening.Muted -> stringResource(R.string.status_muted)
    is Listening.Voice -> stringResource(R.string.status_listening)
    is Listening.Wake -> stringResource(R.string.status_say, listening.phrase)
    Listening.Recording -> stringResource(R.string.status_recording)
}

/** A small round dot in the live color. */
@Composable
fun StatusDot() {
    // An 8 dp circle in the live colour, used by both status lines as their active mark.
    Box(
        Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(Palette.live),
    )
}
