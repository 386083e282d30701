/*
 * Draws the Compose screens for projects and automations, turning LifeSession.State into cards,
 * rows and a dialog, and handing each user choice back through callbacks. Each screen asks for its
 * data from a LaunchedEffect on entry, then redraws from whatever the state holds. A null answer
 * draws nothing below the bar unless the link reads as offline, and an empty answer gets its own
 * page. ProjectsScreen lists projects and opens one by id, and ProjectScreen shows that project's
 * note and members, with a fault taking precedence over contents. AutomationsScreen lists
 * automations with a switch or a waiting chip each, offers ideas, and raises a one-button dialog
 * for a notice, while small helpers map enums and idea ids to strings and glyphs.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.TrackedSwitch
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.life.AutomationIdeas
import glass.relay.bridge.life.AutomationResults
import glass.relay.bridge.life.AutomationRow
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.life.Project
import glass.relay.bridge.life.ProjectFault
import glass.relay.bridge.life.ProjectMember
import glass.relay.bridge.link.AskPhase
import glass.relay.bridge.steer.ControlKind
import java.util.Calendar
import java.util.Date

/**
 * A project's standing as words: how many things it holds, and whether it
 * is put away — as carried by [Project.standing].
 */
@Composable
internal fun projectStanding(p: Project): String {
    // The wording is picked by item count and then wrapped if the project is put away. For
    // example, items = 5 with putAway set gives the counted text for 5, passed as the argument of
    // project_put_away.
    val standing = p.standing
    val count =
        when (standing.items) {
            // Zero and one get their own strings. Every other count, negative included, takes the
            // counted form.
            0 -> stringResource(R.string.project_empty)
            1 -> stringResource(R.string.project_one_thing)
            else -> stringResource(R.string.project_things, standing.items)
        }
    return if (standing.putAway) stringResource(R.string.project_put_away, count) else count
}

/** The word for a project member's kind. */
@Composable
internal fun memberWord(kind: ProjectMember.Kind): String =
    stringResource(
        when (kind) {
            // This when names every Kind, so adding a Kind will not compile until it has a word
            // here and a glyph in memberGlyph.
            ProjectMember.Kind.Note -> R.string.project_member_note
            ProjectMember.Kind.Asset -> R.string.project_member_asset
            ProjectMember.Kind.Session -> R.string.project_member_session
            ProjectMember.Kind.Pad -> R.string.project_member_pad
            ProjectMember.Kind.Site -> R.string.project_member_site
            ProjectMember.Kind.Domain -> R.string.project_member_domain
            ProjectMember.Kind.Unknown -> R.string.project_member_unknown
        },
    )

/** The glyph for a project member's kind; `Unknown` gets the folder. */
internal fun memberGlyph(kind: ProjectMember.Kind) =
    when (kind) {
        // Not composable, so it can be called outside composition. It returns only the
        // ImageVector, and callers set tint and size.
        ProjectMember.Kind.Note -> Icons.Outlined.Description
        ProjectMember.Kind.Asset -> Icons.Outlined.PlayArrow
        ProjectMember.Kind.Session -> Icons.Outlined.ChatBubbleOutline
        ProjectMember.Kind.Pad -> Icons.Outlined.AutoAwesome
        ProjectMember.Kind.Site -> Icons.Outlined.Language
        ProjectMember.Kind.Domain -> Icons.Outlined.Link
        ProjectMember.Kind.Unknown -> Icons.Outlined.Folder
    }

/** Ask RELAY — the sparkle in the pushed bar. */
@Composable
private fun AskGlyph(label: String, onCall: () -> Unit) {
    // The 44 dp box is the touch target around a 20 dp icon. The label goes in through semantics
    // because the icon itself has no description.
    Box(
        modifier = Modifier.size(44.dp)
            .tapClickable("projects.ask_glyph", ControlKind.GO, role = Role.Button, onClick = onCall)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.AutoAwesome, contentDescription = null,
            tint = Palette.ink, modifier = Modifier.size(20.dp),
        )
    }
}

/** A card that is a button as a whole. */
@Composable
internal fun ProjectCard(
    symbol: ImageVector,
    badge: Boolean,
    name: String,
    standing: List<String>,
    spoken: String,
    id: String,
    kind: ControlKind,
    rowKey: String? = null,
    onClick: () -> Unit,
) = ProjectCardDrawn(
    symbol, badge, name, standing, spoken,
    Modifier.tapClickable(id, kind, rowKey, role = Role.Button, onClick = onClick),
)

/** A card with no action. */
@Composable
internal fun ProjectCard(
    symbol: ImageVector,
    badge: Boolean,
    name: String,
    standing: List<String>,
    spoken: String,
) = ProjectCardDrawn(symbol, badge, name, standing, spoken, null)

/** Draws a card; with an action, the whole card is the button and shows a
 * trailing arrow. The card speaks as one node. */
@Composable
private fun ProjectCardDrawn(
    symbol: ImageVector,
    badge: Boolean,
    name: String,
    standing: List<String>,
    spoken: String,
    action: Modifier?,
) {
    // Modifier order matters here. Clip and background come before the action so click feedback
    // stays inside the rounded shape, and the action sits before padding so the whole card, margin
    // included, takes the tap. mergeDescendants makes a screen reader read one node as the spoken
    // text.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Palette.surface)
                .let { if (action != null) it.then(action) else it }
                .semantics(mergeDescendants = true) { contentDescription = spoken }
                .padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The glyph sits in a 36 dp rounded tile with no description of its own, since the spoken
        // text names the card.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(Palette.lift),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                symbol, contentDescription = null,
                // A set `badge` steps the glyph down to dim ink.
                tint = if (badge) Palette.inkDim else Palette.ink,
                modifier = Modifier.size(18.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the tile and the arrow, so a long
        // title wraps instead of pushing the arrow out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title takes at most two lines and ends in an ellipsis.
            Text(name, style = RelayType.headline, color = Palette.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Each standing entry becomes its own block of up to three lines. An empty list leaves
            // only the title, as on the note and put-away cards.
            standing.forEach { line ->
                Text(
                    line, style = RelayType.body, color = Palette.inkMid,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only the actionable overload passes an action, so only it shows the trailing arrow.
        if (action != null) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
                tint = Palette.inkMid, modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * Projects — the Mac's project list. Opens a project by id, and switches to
 * the put-away list on request.
 */
@Composable
fun ProjectsScreen(
    state: LifeSession.State,
    onAsk: (archived: Boolean) -> Unit,
    onOpen: (projectId: Long) -> Unit,
    onAskRelay: () -> Unit,
    onBack: () -> Unit,
) {
    // BackHandler takes the system back gesture while this screen is composed and sends it to
    // onBack.
    BackHandler(onBack = onBack)
    // rememberSaveable keeps the put-away choice across configuration changes, so the ask below
    // repeats for the list that was showing.
    var showingPutAway by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, this runs once per entry into composition, not when showingPutAway changes.
    // That is why the put-away card calls onAsk(true) itself.
    LaunchedEffect(Unit) { onAsk(showingPutAway) }

    val list = state.projects
    Column(modifier = Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(
            stringResource(R.string.life_tile_projects), onBack,
            trailing = { AskGlyph(stringResource(R.string.projects_ask), onAskRelay) },
        )
        // A null list means no answer yet. The area below the bar stays blank unless the link
        // reads as offline.
        if (list == null) {
            // Nothing back yet: only an offline link says so.
            if (AskPhase.of(answered = false, link = state.link) == AskPhase.Offline) {
                EmptyPage(Icons.Outlined.Folder, R.string.ask_not_connected)
            }
            return@Column
        }

        // An answered but empty list gets its own page, and the early return also leaves out the
        // put-away entry.
        if (list.isEmpty) {
            EmptyPage(Icons.Outlined.Folder, R.string.projects_none)
            return@Column
        }

        // Each project id becomes a lazy key, so ids must be unique within the list, and a row
        // keeps its identity when the order changes.
        val rows = list.ordered
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(rows.size, key = { rows[it].id }) { i ->
                val p = rows[i]
                // badge dims the glyph of put-away projects, and rowKey hands the project id to
                // tapClickable next to the shared id projects.open. The spoken text joins the name
                // and standing with a comma, for example a project named Garden followed by its
                // counted wording.
                ProjectCard(
                    symbol = Icons.Outlined.Folder,
                    badge = p.standing.putAway,
                    name = p.name,
                    standing = listOf(projectStanding(p)),
                    spoken = p.name + ", " + projectStanding(p),
                    id = "projects.open",
                    kind = ControlKind.GO,
                    rowKey = p.id.toString(),
                    onClick = { onOpen(p.id) },
                )
            }
            // The active list ends with the way into the put-away list.
            if (!list.archived) {
                // This fixed string key cannot equal any project key, because those are Long ids.
                item(key = "put-away") {
                    ProjectCard(
                        symbol = Icons.Outlined.Folder,
                        badge = false,
                        name = stringResource(R.string.projects_put_away),
                        standing = emptyList(),
                        spoken = stringResource(R.string.projects_put_away),
                        id = "projects.put_away",
                        kind = ControlKind.GO,
                        onClick = {
                            showingPutAway = true
                            onAsk(true)
                        },
                    )
                }
            }
        }
    }
}

/**
 * One project: its note, its members, and a line when the list was cut
 * short. A fault replaces the contents with its own page.
 */
@Composable
fun ProjectScreen(
    projectId: Long,
    state: LifeSession.State,
    onAskList: () -> Unit,
    onOpen: (Project) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // Ask for the project list if it has not arrived yet.
    LaunchedEffect(Unit) { if (state.projects == null) onAskList() }
    // The list ask above fires only when no list is held. Opening is keyed on project?.id, so it
    // fires once the project is found in the held list and never while project is null. Until then
    // the bar title is empty.
    val project = state.projects?.project(projectId)
    // Open the project once it is known.
    LaunchedEffect(project?.id) { project?.let { onOpen(it) } }
    // Contents and faults come from maps keyed by project id, and either may be absent.
    val contents = state.projectContents[projectId]
    val fault = state.projectFaults[projectId]

    Column(modifier = Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(project?.name ?: "", onBack)
        // The branch order sets precedence: a fault wins even over present contents, then a
        // missing answer draws nothing, then an empty project, then the list.
        when {
            // Offline has its own wording, and every other fault shares the could-not-open page.
            fault != null -> EmptyPage(
                Icons.Outlined.ReportProblem,
                if (fault == ProjectFault.Offline) R.string.project_offline else R.string.project_couldnt_open,
            )
            contents == null -> Unit // asked — the fault or the list will say
            contents.isEmpty -> EmptyPage(Icons.Outlined.Folder, R.string.project_empty)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The note from the contents comes first. If it is empty, the listed project's
                // note fills in, and if that is empty too, no note card is drawn.
                val note = contents.project.note.ifEmpty { project?.note ?: "" }
                if (note.isNotEmpty()) {
                    item(key = "note") {
                        ProjectCard(
                            symbol = Icons.Outlined.Description,
                            badge = false,
                            name = note,
                            standing = emptyList(),
                            spoken = note,
                        )
                    }
                }
                val members = contents.members
                // Member ids serve as lazy keys, so they must be unique among the members.
                items(members.size, key = { members[it].id }) { i ->
                    val m = members[i]
                    // A member with no title goes by its kind word.
                    val label = if (m.hasTitle) m.title else memberWord(m.kind)
                    // Member cards have no action. The spoken text puts the kind word first, then
                    // a comma, then the label.
                    ProjectCard(
                        symbol = memberGlyph(m.kind),
                        badge = false,
                        name = label,
                        standing = listOf(memberWord(m.kind)),
                        spoken = memberWord(m.kind) + ", " + label,
                    )
                }
                // When the member list was cut short, one line after the last member says so.
                if (contents.truncated) {
                    item(key = "truncated") {
                        Text(stringResource(R.string.project_truncated),
                            style = RelayType.meta, color = Palette.inkMid,)
                    }
                }
            }
        }
    }
}

/**
 * Each known idea id maps to its own title. Any other id, including other, falls to the generic
 * title, so unknown ids still render.
 */
internal fun ideaTitle(id: String): Int =
    when (id) {
        "followup" -> R.string.automation_idea_followup
        "reviews" -> R.string.automation_idea_reviews
        "newsletter" -> R.string.automation_idea_newsletter
        "reminders" -> R.string.automation_idea_reminders
        else -> R.string.automation_idea_other
    }

/**
 * This mirrors ideaTitle for the second line. Both must list the same ids, or an idea would pair a
 * specific title with the generic line.
 */
internal fun ideaLine(id: String): Int =
    when (id) {
        "followup" -> R.string.automation_idea_followup_line
        "reviews" -> R.string.automation_idea_reviews_line
        "newsletter" -> R.string.automation_idea_newsletter_line
        "reminders" -> R.string.automation_idea_reminders_line
        else -> R.string.automation_idea_other_line
    }

/** The automation's state as a word, so it is not told by color alone and a
 * screen reader can name it. */
@Composable
private fun stateWord(row: AutomationRow) =
    stringResource(
        when (row.control) {
            // The control names the action on offer, so Pause goes with the on word and Resume
            // with the paused word.
            AutomationRow.Control.Pause -> R.string.automation_on
            AutomationRow.Control.Resume -> R.string.automation_paused
            is AutomationRow.Control.NeedsCard -> R.string.automation_waiting
        },
    )

/** The last-run caption: a run today is named by its time of day, anything
 * older by its date. */
@Composable
private fun lastRunLine(at: Long?): String {
    val context = LocalContext.current
    // A null time means the automation has never run.
    if (at == null) return stringResource(R.string.automation_never_run)
    // Both calendars use the default time zone. "Today" therefore means the same local calendar
    // day: a run late in the evening shows a time until midnight and a date after it.
    val then = Calendar.getInstance().apply { timeInMillis = at }
    val now = Calendar.getInstance()
    // Year is compared along with day of year, so the same day number in another year does not
    // count as today.
    val sameDay =
        then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    if (sameDay) {
        // getTimeFormat follows the device's 12- or 24-hour setting. For example, a run at 14:05
        // reads as 2:05 PM under the 12-hour setting.
        return stringResource(
            R.string.automation_last_run_today,
            DateFormat.getTimeFormat(context).format(Date(at)),
        )
    }
    // Older runs show an abbreviated month and the day with no year, so a run from a past year
    // reads like one from this year.
    return stringResource(
        R.string.automation_last_run,
        DateUtils.formatDateTime(
            context,
            at,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH,
        ),
    )
}

/** The per-run results as plain words. */
@Composable
private fun resultsLine(results: AutomationResults): String =
    results.parts.map { (part, n) ->
        val word =
            when (part) {
                // Each part maps to a format string that takes the part's count.
                AutomationResults.Part.Sent -> R.string.automation_sent
                AutomationResults.Part.Replied -> R.string.automation_replied
                AutomationResults.Part.OptedOut -> R.string.automation_opted_out
                AutomationResults.Part.Failed -> R.string.automation_failed
                AutomationResults.Part.Skipped -> R.string.automation_skipped
                AutomationResults.Part.Waiting -> R.string.automation_waiting_count
            }
        // Parts keep the order of results.parts and are joined by a middle dot. For example, Sent
        // 3 and Failed 1 give the sent text for 3, a dot, then the failed text for 1, and no parts
        // gives an empty string.
        stringResource(word, n)
    }.joinToString(" · ")

/**
 * Automations — the Mac's automations, each with its switch or its waiting
 * card, followed by ideas for new ones. A notice from the Mac shows as a
 * dialog with one button.
 */
@Composable
fun AutomationsScreen(
    state: LifeSession.State,
    onAsk: () -> Unit,
    onToggle: (AutomationRow) -> Unit,
    onOpenCard: (cardId: String) -> Unit,
    onIdea: (ideaId: String) -> Unit,
    onNoticed: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // This asks once per entry into composition, whether or not a list is already held.
    LaunchedEffect(Unit) { onAsk() }

    val list = state.automations
    Column(modifier = Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.life_tile_automations), onBack)
        // The unsupported flag is checked before the list, so when it is set, any held list is
        // hidden.
        if (state.automationsUnsupported) {
            // This Mac has no automations to offer: a dash, not an error.
            androidx.compose.material3.Text(
                "—",
                style = RelayType.body,
                color = Palette.inkMid,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            )
            return@Column
        }
        // As on the projects screen, a null list shows the not-connected page only when offline.
        if (list == null) {
            // Nothing back yet: only an offline link says so.
            if (AskPhase.of(answered = false, link = state.link) == AskPhase.Offline) {
                EmptyPage(Icons.Outlined.Bolt, R.string.ask_not_connected)
            }
            return@Column
        }

        // Unlike the project lists, this list has no spacing arrangement, so the gaps come from
        // each row's own 12 dp vertical padding.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 32.dp),
        ) {
            // An empty answer still draws the list, which keeps the ideas below reachable.
            if (list.automations.isEmpty()) {
                item(key = "empty") {
                    androidx.compose.material3.Text(
                        stringResource(R.string.automation_none),
                        style = RelayType.body,
                        color = Palette.inkMid,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
            } else {
                val rows = list.ordered
                items(rows.size, key = { rows[it].id }) { i ->
                    val row = rows[i]
                    // pending is true while the row's id is in automationsBusy, and it disables
                    // the switch until the id leaves that set.
                    AutomationRowView(
                        row = row,
                        pending = row.id in state.automationsBusy,
                        onToggle = { onToggle(row) },
                        onOpenCard = onOpenCard,
                    )
                }
            }
            // Ideas: every known one while there are no automations, else
            // only "other". One tap asks for the idea.
            item(key = "ideas-gap") { Spacer(Modifier.height(8.dp)) }
            // With no automations, every known idea plus other is offered. Otherwise only other is
            // offered, so a list of two automations shows one idea row.
            val ideas =
                if (list.automations.isEmpty()) AutomationIdeas.all + "other"
                else listOf("other")
            // The idea: prefix keeps these keys apart from the fixed keys empty and ideas-gap.
            items(ideas.size, key = { "idea:" + ideas[it] }) { i ->
                val idea = ideas[i]
                // The whole two-line block is one tap target, and a tap passes the idea id, not
                // its text, to onIdea.
                Column(
                    modifier =
                        Modifier.fillMaxWidth()
                            .tapClickable("automations.idea", ControlKind.GO) { onIdea(idea) }
                            .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    androidx.compose.material3.Text(
                        stringResource(ideaTitle(idea)),
                        style = RelayType.body,
                        color = Palette.ink,
                    )
                    androidx.compose.material3.Text(
                        stringResource(ideaLine(idea)),
                        style = RelayType.body,
                        color = Palette.inkMid,
                    )
                }
            }
        }
    }

    // One plain sentence that names what did not change, plus one button
    // to acknowledge it.
    val warning = state.automationNotice
    // The dialog is drawn outside the Column and shows for as long as automationNotice is
    // non-null. Both the OK button and a dismissal only call onNoticed.
    if (warning != null) {
        TrackAlert("alert.automation_not_changed")
        AlertDialog(
            onDismissRequest = onNoticed,
            confirmButton = {
                TrackedTextButton("projects.automations_screen.automation_ok", ControlKind.GO, onClick = onNoticed) {
                    automationOkLabel()
                }
            },
            title = { automationNoticeTitle() },
            text = {
                androidx.compose.material3.Text(
                    warning, style = RelayType.body, color = Palette.inkMid,
                )
            },
            containerColor = Palette.raised,
        )
    }
}

/**
 * Draws one automation: a bolt tile, the name with an optional summary, then a switch or a waiting
 * chip, and below them a caption of last run and results.
 */
@Composable
internal fun AutomationRowView(
    row: AutomationRow,
    pending: Boolean,
    onToggle: () -> Unit,
    onOpenCard: (String) -> Unit,
) {
    // The state word is resolved once and used both as the chip text and in the switch's spoken
    // description.
    val stateWord = stateWord(row)
    val opensCard = stringResource(R.string.automation_opens_card)
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(29.dp).clip(RoundedCornerShape(8.dp)).background(Palette.surface),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Bolt, contentDescription = null, tint = Palette.ink, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(row.name, style = RelayType.rowTitle, color = Palette.ink)
                if (row.summary.isNotEmpty()) {
                    Text(row.summary, style = RelayType.meta, color = Palette.inkMid)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Pause and Resume get a switch, and NeedsCard gets a chip. The switch shows row.on
            // and drops the new value it is handed, so it moves only when state brings back a
            // changed row.on after onToggle.
            when (val control = row.control) {
                // While a change is pending, the switch is disabled.
                AutomationRow.Control.Pause, AutomationRow.Control.Resume -> TrackedSwitch(
                    "automations.row.on",
                    ControlKind.CONSENT,
                    row.on,
                    { onToggle() },
                    Modifier.semantics {
                        // The spoken text is the name, a comma, then the state word.
                        // stateDescription announces that word as the switch's state.
                        contentDescription = row.name + ", " + stateWord
                        stateDescription = stateWord
                    },
                    row.id,
                    enabled = !pending,
                    colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = Palette.ground,
                            checkedTrackColor = Palette.ink,
                            checkedBorderColor = Palette.ink,
                            uncheckedThumbColor = Palette.inkMid,
                            uncheckedTrackColor = Palette.raised,
                            uncheckedBorderColor = Palette.line,
                        ),
                )
                is AutomationRow.Control.NeedsCard -> {
                    // A waiting row may carry no card. In that case the chip is plain text with no
                    // action.
                    val openCard = control.card
                    val modifier =
                        Modifier.clip(RoundedCornerShape(50)).background(Palette.surface).let {
                            if (openCard != null) {
                                // Screen readers get a labelled click action
                                // that reports its own tap.
                                it.tapClickable("automations.row.waiting", ControlKind.GO, row.id, role = Role.Button) {
                                    // The chip hands the card id to onOpenCard, while row.id goes
                                    // to tapClickable as the row key.
                                    onOpenCard(openCard)
                                }.semantics {
                                    // This adds an accessibility click action labelled with the
                                    // opens-card text. It goes through Taps.leaf, opens the same
                                    // card, and returns true to report the action as handled.
                                    onClick(label = opensCard) {
                                        Taps.leaf("projects.automation_row_view.a11y", AppEventTapStyle.Plain) { onOpenCard(openCard) }
                                        true
                                    }
                                }
                            } else it
                        }
                    // Padding comes after the clip, background and click modifiers, so the 12 by 4
                    // dp inset sits inside the pill and is part of its tap area.
                    Text(stateWord, style = RelayType.meta, color = Palette.inkMid, modifier = modifier.padding(horizontal = 12.dp, vertical = 4.dp),)
                }
            }
        }
        // The 41 dp start inset is the 29 dp tile plus the 12 dp spacer, so the caption lines up
        // under the name.
        Text(
            lastRunLine(row.lastRunAt) + " · " + resultsLine(row.results),
            style = RelayType.meta,
            color = Palette.inkMid,
            modifier = Modifier.padding(start = 41.dp),
        )
    }
}

/** The button that acknowledges an automation notice. */
@Composable
private fun automationOkLabel() {
    // android.R.string.ok is the platform's own localized OK text.
    androidx.compose.material3.Text(stringResource(android.R.string.ok))
}

/** The title over an automation notice. */
@Composable
private fun automationNoticeTitle() {
    // The notice title reuses the automations tile name.
    androidx.compose.material3.Text(
        stringResource(R.string.life_tile_automations),
        style = RelayType.rowTitle,
        color = Palette.ink,
    )
}
