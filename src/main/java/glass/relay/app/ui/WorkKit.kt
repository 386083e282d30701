package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Slideshow
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Web
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.viewer.OutputViewer
import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppJournal
import glass.relay.bridge.feed.FeedItem
import glass.relay.bridge.feed.FeedRefusal
import glass.relay.bridge.jobs.WorkAge
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.work.WorkAct
import glass.relay.bridge.work.WorkFaces
import glass.relay.bridge.work.WorkJournal
import glass.relay.bridge.work.WorkKindGlyph
import glass.relay.bridge.work.WorkLayout
import glass.relay.bridge.work.WorkLinkFailure
import glass.relay.bridge.work.WorkPeek
import glass.relay.bridge.work.WorkRefusal
import glass.relay.bridge.work.WorkResult
import glass.relay.bridge.work.WorkSession
import glass.relay.bridge.work.WorkTestWords
import glass.relay.bridge.work.WorkText

// What the Work screens share: the journal, the send that journals, the pill, the fault line, the
// job's tile and the words for the work model's states.

/** Records one act on the work screens; [fields] already name the action. */
internal fun journalWork(action: WorkJournal.Action, fields: Map<String, AppAct.Value>) {
    AppJournal.shared.record(AppAct(AppAct.Kind.ACTION, System.currentTimeMillis(), fields))
}

/**
 * Sends [act] under [about] and, once it settles, journals [action] with the fields built from
 * the outcome; [after] hears whether it landed. No journal entry without an [action].
 */
internal fun WorkActions.send(
    act: WorkAct,
    about: String,
    action: WorkJournal.Action?,
    fields: ((String) -> Map<String, AppAct.Value>)? = null,
    after: (Boolean) -> Unit = {},
) {
    val settled: (WorkResult?, WorkLinkFailure?) -> Unit = { result, failure ->
        val outcome = WorkSession.outcome(result, failure)
        if (action != null) journalWork(action, fields?.invoke(outcome) ?: WorkJournal.fields(action, outcome))
        after(outcome == "ok")
    }
    this.act(act, about, settled)
}

/** The same send, with the actions first. */
@JvmName("sendOf")
internal fun send(
    actions: WorkActions,
    act: WorkAct,
    about: String,
    journal: WorkJournal.Action?,
    fields: ((String) -> Map<String, AppAct.Value>)? = null,
    after: (Boolean) -> Unit = {},
) = actions.send(act, about, journal, fields, after)

/** A rounded answer: filled ink when [emphasized], the lifted surface otherwise. */
@Composable
fun WorkPill(
    label: String,
    emphasized: Boolean,
    id: String,
    kind: ControlKind,
    enabled: Boolean = true,
    targetId: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(50))
            .background(if (emphasized) Palette.ink else Palette.lift)
            .tapClickable(id, kind, item = targetId, enabled = enabled, label = label, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = (if (emphasized) Palette.ground else Palette.ink).let { if (enabled) it else it.copy(alpha = 0.5f) },
            style = RelayType.button,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A refusal or failure, in the live colour. */
@Composable
internal fun FaultLine(words: String, modifier: Modifier = Modifier) {
    Text(words, modifier, color = Palette.live, style = RelayType.meta)
}

/** Why a work act was refused, in words. */
@Composable
internal fun refusalWords(refusal: WorkRefusal): String = when (refusal) {
    WorkRefusal.CouldNotSend, WorkRefusal.Conflict -> stringResource(R.string.work_didnt_send)
    is WorkRefusal.Said -> refusal.text
}

/** Why a feed act was refused, in words. */
@Composable
internal fun refusalWords(refusal: FeedRefusal): String = when (refusal) {
    FeedRefusal.NotOffered -> stringResource(R.string.feed_not_offered)
    FeedRefusal.Conflict, FeedRefusal.Other -> stringResource(R.string.work_didnt_send)
}

/** The job's tile: its app's mark when one draws, else the first letter of its name. */
@Composable
fun JobMarkTile(mark: String?, name: String, size: Int, background: Color = Palette.lift) {
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.3f).dp)).background(background),
        contentAlignment = Alignment.Center,
    ) {
        if (appMarkDraws(mark)) {
            AppMarkTile(mark, (size * 0.5f).dp)
        } else {
            Text(WorkFaces.letter(name), color = Palette.ink, style = RelayType.rowTitle.copy(fontSize = (size * 0.42f).sp))
        }
    }
}

/** Where a job stands, in one line: its state, its machine and how long ago. */
@Composable
internal fun standingText(standing: WorkPeek.Standing): String {
    val state = stringResource(
        when (standing.state) {
            WorkPeek.StateWords.WaitingItsTurn -> R.string.work_state_waiting_its_turn
            WorkPeek.StateWords.Working -> R.string.work_state_working
            WorkPeek.StateWords.WaitingOnYou -> R.string.work_state_waiting_on_you
            WorkPeek.StateWords.WaitingOnSomeone -> R.string.work_state_waiting_on_someone
            WorkPeek.StateWords.ReadyToLookAt -> R.string.work_state_ready
            WorkPeek.StateWords.Done -> R.string.work_state_done
            WorkPeek.StateWords.DidntFinish -> R.string.work_state_didnt_finish
            WorkPeek.StateWords.Stopped -> R.string.work_state_stopped
        },
    )
    val age = standing.age?.let { ageText(it) }
    return listOfNotNull(state, standing.place, age).joinToString(" \u00b7 ")
}

/** What the wearer is told about a piece of work, in words. */
@Composable
internal fun workTextWords(text: WorkText): String = when (text) {
    WorkText.NotSentYet -> stringResource(R.string.work_not_sent_yet)
    WorkText.NotSentNoRecipient -> stringResource(R.string.work_not_sent_no_recipient)
    WorkText.NotBookedYet -> stringResource(R.string.work_not_booked_yet)
    WorkText.WaitingItsTurn -> stringResource(R.string.work_state_waiting_its_turn)
    is WorkText.WaitingOn -> stringResource(R.string.work_waiting_on_who) + " " + text.who
    is WorkText.StartsAfter -> stringResource(R.string.work_starts_after) + " " + text.name
    is WorkText.NotAnswering -> notAnswering(text.computer)
    is WorkText.Said -> text.text
    is WorkText.FeedState -> feedStatusWords(text.status)
    is WorkText.Feed -> feedLineWords(text.line)
}

@Composable
private fun notAnswering(computer: String?): String =
    computer?.let { stringResource(R.string.feed_x_not_answering, it) } ?: stringResource(R.string.feed_not_answering)

/** A feed row's line, in words. */
@Composable
internal fun feedLineWords(line: FeedItem.Line): String = when (line) {
    is FeedItem.Line.Now -> line.text
    FeedItem.Line.OnTheWeb -> stringResource(R.string.job_on_the_web)
    is FeedItem.Line.NotAnswering -> notAnswering(line.computer)
    is FeedItem.Line.Said -> line.text
}

/** A feed row's state, in words. */
@Composable
internal fun feedStatusWords(status: FeedItem.Status): String = when (status) {
    FeedItem.Status.Working -> stringResource(R.string.work_state_working)
    FeedItem.Status.Asking -> stringResource(R.string.work_state_waiting_on_you)
    is FeedItem.Status.Woke -> when (status.outcome) {
        FeedItem.WakeOutcome.Acted -> stringResource(R.string.feed_woke_up)
        FeedItem.WakeOutcome.Nothing -> stringResource(R.string.feed_nothing_to_do)
        FeedItem.WakeOutcome.Failed -> stringResource(R.string.job_failed)
    }
    is FeedItem.Status.Idea -> when (status.state) {
        FeedItem.IdeaState.Open -> stringResource(R.string.feed_open)
        FeedItem.IdeaState.Started -> stringResource(R.string.feed_started)
        FeedItem.IdeaState.Dismissed -> stringResource(R.string.feed_not_now)
    }
    is FeedItem.Status.Finished -> outcomeWord(status.outcome)
}

/** The words for an output's test, or null when it passed. */
@Composable
internal fun testWords(tested: WorkTestWords?): String? = when (tested) {
    null -> null
    WorkTestWords.NotTested -> stringResource(R.string.work_not_tested)
    WorkTestWords.Failed -> stringResource(R.string.work_failed_test)
}

/** The glyph for an output's kind. */
internal fun kindGlyph(kind: WorkKindGlyph): ImageVector = when (kind) {
    WorkKindGlyph.WebApp -> Icons.Outlined.Web
    WorkKindGlyph.App -> Icons.Outlined.Apps
    WorkKindGlyph.Document -> Icons.Outlined.Description
    WorkKindGlyph.Slides -> Icons.Outlined.Slideshow
    WorkKindGlyph.Csv -> Icons.Outlined.TableChart
    WorkKindGlyph.Picture -> Icons.Outlined.Image
    WorkKindGlyph.Play -> Icons.Outlined.PlayCircle
    WorkKindGlyph.Sound -> Icons.Outlined.GraphicEq
    WorkKindGlyph.Email -> Icons.Outlined.Email
    WorkKindGlyph.Calendar -> Icons.Outlined.Event
    WorkKindGlyph.File -> Icons.AutoMirrored.Outlined.InsertDriveFile
}

/** Opens what a work row opens; false when it opens nothing. */
internal fun openWork(opens: WorkLayout.Opens, actions: WorkActions): Boolean = when (opens) {
    is WorkLayout.Opens.Output -> {
        OutputViewer.openOutput(opens.id, opens.version)
        true
    }
    is WorkLayout.Opens.Session -> {
        actions.openJob(opens.id)
        true
    }
    is WorkLayout.Opens.Done -> {
        actions.openDone(opens.id)
        true
    }
    WorkLayout.Opens.Nothing -> false
}

/** How long ago, in short; null without a time. */
@Composable
internal fun sinceText(sinceMs: Long?, now: Long): String? =
    sinceMs?.let { WorkAge.of(it, now) }?.let { ageText(it) }

/** A section's heading on the Work list; the [first] one sits closer to the top. */
@Composable
internal fun SectionHeading(title: String, first: Boolean = false) {
    Text(
        title,
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = if (first) 8.dp else 24.dp, bottom = 8.dp)
            .semantics { heading() },
        color = Palette.inkMid,
        style = RelayType.meta,
    )
}
