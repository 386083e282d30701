/*
 * Compose screens for the Life area: an Apps grid with kept pads below it, a list of every pad,
 * and a detail screen for one pad. Each screen calls its onAsk callback once when it enters
 * composition, then renders only from the state it is handed. User actions leave through callbacks
 * such as onOpen, onRemove and onCommand rather than by changing that state. Confirmations are
 * held in remembered state (removingState, forgetting, pendingVerb), and a command is sent only
 * when its dialog is confirmed. Small helpers turn a Scratchpad into text lines and glyphs for
 * these screens.
 */
package glass.relay.app.ui

import android.content.Context
import android.content.Intent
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Web
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.app.R
import glass.relay.app.openlink.LinkPlaces
import glass.relay.app.telemetry.Presenters
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.CardPreview
import glass.relay.bridge.life.AppCatalog
import glass.relay.bridge.life.LauncherApp
import glass.relay.bridge.life.LauncherFirstParty
import glass.relay.bridge.life.LifeSession
import glass.relay.bridge.life.Scratchpad
import glass.relay.bridge.life.ScratchpadCommand
import glass.relay.bridge.life.ScratchpadState
import glass.relay.bridge.steer.ControlKind

/** The Apps this app itself ships. */
val LifeBuilt = setOf(
    LauncherFirstParty.Scratchpad,
    LauncherFirstParty.Projects,
    LauncherFirstParty.Automations,
    LauncherFirstParty.People,
    LauncherFirstParty.Fitness,
    LauncherFirstParty.Finance,
    LauncherFirstParty.Growth,
)

/** A first-party tab's name; any other App keeps its own. */
@Composable
fun tileName(app: LauncherApp): String = when (app.firstParty) {
    // Each value listed here maps to a localized string. A null firstParty, or any value not
    // listed, falls to the else branch and shows app.name unchanged.
    LauncherFirstParty.Scratchpad -> stringResource(R.string.life_tile_scratchpad)
    LauncherFirstParty.Projects -> stringResource(R.string.life_tile_projects)
    LauncherFirstParty.People -> stringResource(R.string.life_tile_people)
    LauncherFirstParty.Automations -> stringResource(R.string.life_tile_automations)
    LauncherFirstParty.Fitness -> stringResource(R.string.life_tile_fitness)
    LauncherFirstParty.Finance -> stringResource(R.string.life_tile_finance)
    LauncherFirstParty.Growth -> stringResource(R.string.life_tile_growth)
    else -> app.name
}

/** A first-party tab's mark; anything else wears the web glyph. */
internal fun tileGlyph(which: LauncherFirstParty?): ImageVector = when (which) {
    // The parameter is nullable, so an App with no first-party value lands in the else branch and
    // gets the Web icon.
    LauncherFirstParty.Scratchpad -> Glyph.madeForYou
    LauncherFirstParty.Projects -> Glyph.projects
    LauncherFirstParty.People -> Glyph.people
    LauncherFirstParty.Automations -> Glyph.automations
    LauncherFirstParty.Fitness -> Glyph.fitness
    LauncherFirstParty.Finance -> Glyph.finance
    LauncherFirstParty.Growth -> Glyph.growth
    else -> Icons.Outlined.Web
}

/**
 * Life — the driver's Apps grid, with the kept "Made for you" pads listed below it. Removing
 * an App asks for confirmation first.
 */
@Composable
internal fun LifeScreen(
    state: LifeSession.State,
    header: @Composable (@Composable () -> Unit) -> Unit,
    onAsk: () -> Unit,
    onOpen: (LauncherApp) -> Unit,
    onOpenPad: (String) -> Unit,
    onRemove: (String) -> Unit,
    onStore: () -> Unit,
) {
    // The Unit key makes onAsk run once each time LifeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onAsk() }
    // The State object itself is kept so it can be handed to AppItemContent. Whatever sets it to
    // an App makes the confirm sheet at the bottom of this function appear, because the delegate
    // removing reads the same state.
    val removingState = remember { mutableStateOf<LauncherApp?>(null) }
    var removing by removingState

    // The grid is rebuilt from state.installed and LifeBuilt on every recomposition, so a new
    // state is reflected without extra caching.
    val grid = AppCatalog.grid(state.installed, LifeBuilt)
    // Both scratchpads and its kept list may be null; either case becomes an empty list, and the
    // Made for you section is then skipped entirely.
    val pads = state.scratchpads?.kept.orEmpty()

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        header { AppsCircle(onStore) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 48.dp),
        ) {
            // Keys come from grid[it].id, and LazyColumn requires keys to be unique, so two grid
            // entries with the same id would fail. AppItemContent returns a function that is then
            // invoked with the item scope and the index.
            items(grid.size, key = { grid[it].id }) { i -> AppItemContent(grid, onOpen, removingState)(this, i) }
            if (pads.isNotEmpty()) {
                // The label uses a fixed key, and pad keys get a "pad:" prefix. A pad whose id is
                // "made-for-you" therefore gets the key "pad:made-for-you" and does not clash with
                // the label.
                item(key = "made-for-you") { madeForYouLabel() }
                items(pads, key = { "pad:" + it.id }) { pad ->
                    MadeForYouRow(pad) { onOpenPad(pad.id) }
                }
            }
        }
    }

    // The sheet shows while removing holds an App. Dismissing sets it back to null, and confirming
    // hands the App's id to onRemove.
    removing?.let { app ->
        ConfirmSheet(
            sheetTag = "sheet.life.remove",
            confirmTag = "life.remove_confirm",
            confirmKind = ControlKind.DELETE,
            cancelTag = "life.remove_confirm.not_now",
            glyph = Glyph.delete,
            title = stringResource(R.string.life_remove_title, app.name),
            body = stringResource(R.string.life_remove_message),
            actionLabel = stringResource(R.string.life_remove),
            cancelLabel = stringResource(R.string.life_keep),
            onConfirm = { onRemove(app.id) },
            onDismiss = { removing = null },
        )
    }
}

/** The label over the kept pads. */
@Composable
private fun madeForYouLabel() {
    // The top padding separates the label from the last grid row, and the bottom padding separates
    // it from the first pad.
    Text(
        stringResource(R.string.life_made_for_you),
        Modifier.padding(top = 24.dp, bottom = 4.dp),
        color = Palette.inkMid,
        style = RelayType.meta,
    )
}

/** The body of the dialog that makes a pad into an app or a site. */
@Composable
private fun promoteText() {
    // Shown as the text of the promote AlertDialog in ScratchpadScreen.
    Text(stringResource(R.string.pad_make_real), style = RelayType.body, color = Palette.inkMid)
}

/** The little catalogue circle in the header. */
@Composable
private fun AppsCircle(onClick: () -> Unit) {
    // Both strings are read here because stringResource is composable and cannot be called inside
    // the semantics or click lambdas below.
    val description = stringResource(R.string.life_apps)
    val hint = stringResource(R.string.life_apps_hint)
    // The Box carries the accessibility description, and tapClickable carries the hint as its
    // label.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .tapClickable("life.apps_circle", ControlKind.GO, label = hint, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon's content description is null because the enclosing Box already describes the
        // control; this avoids announcing it twice.
        Icon(Icons.Outlined.Add, null, Modifier.size(18.dp), tint = Palette.ink)
    }
}

/** A monogram mark in a quiet rounded tile, scaled to the given size. */
@Composable
internal fun AppMark(name: String, size: Int) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((22 * size / 72).dp))
            .background(Palette.surface),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = AppCatalog.monogram(name),
            color = Palette.ink,
            fontSize = (30 * size / 72).sp,
            maxLines = 1,
        )
    }
}

/** The row's second line: when it was updated, then its sources. */
@Composable
private fun lifeLine(scratchpad: Scratchpad): String {
    // The time is read during composition, so the age text only changes when this row recomposes,
    // not on a timer.
    val now = System.currentTimeMillis()
    val age = if (scratchpad.updatedJustNow(now)) {
        stringResource(R.string.life_just_now)
    } else {
        // Uses a minimum resolution of one minute and the abbreviated relative form, measured
        // against the same now that updatedJustNow was given.
        DateUtils.getRelativeTimeSpanString(
            scratchpad.updatedAtMs, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE,
        ).toString()
    }
    var line = stringResource(R.string.life_updated, age)
    // Sources are appended after a middle dot only when non-empty. With age A and sources S, the
    // result is the formatted updated string followed by " · S"; with no sources, it is the
    // updated string alone.
    if (scratchpad.sourcesLine.isNotEmpty()) line += " · " + scratchpad.sourcesLine
    return line
}

/** One pad in a "Made for you" list: its glyph, title and update line; tapping opens it. */
@Composable
internal fun MadeForYouRow(scratchpad: Scratchpad, onClick: () -> Unit) {
    // tapClickable is applied before padding, so the touch area includes the vertical padding.
    // Merging descendants makes the title and the update line read as one accessibility node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tapClickable("life.made_for_you_row", ControlKind.GO, scratchpad.id, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Palette.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(18.dp), tint = Palette.ink)
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all remaining width, so long titles and lines end in an
        // ellipsis instead of pushing out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                scratchpad.lifeTitle,
                style = RelayType.rowTitle,
                color = Palette.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                lifeLine(scratchpad),
                style = RelayType.body,
                color = Palette.inkMid,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** One word per pad Kind. */
@Composable
fun kindWord(kind: Scratchpad.Kind): String = stringResource(
    when (kind) {
        // This when is used as an expression, so it must cover every Kind. A new Kind fails to
        // compile until it is given a word here and a glyph in kindGlyph.
        Scratchpad.Kind.Web -> R.string.pad_kind_web
        Scratchpad.Kind.Guide -> R.string.pad_kind_guide
        Scratchpad.Kind.Tool -> R.string.pad_kind_tool
    },
)

/** The pad's standing as one line of words. */
@Composable
internal fun standingWords(pad: Scratchpad, bridgeAlive: Boolean): String {
    // Standing is derived from the current time and whether the bridge is alive, and each of its
    // four forms maps to one line. A RealAt with no host falls back to the pad_real_at_own string.
    val standing = pad.standing(System.currentTimeMillis(), bridgeAlive)
    return when (standing) {
        is Scratchpad.Standing.BeingMade -> stringResource(
            if (standing.want == Scratchpad.Real.Want.App) R.string.pad_being_made_app
            else R.string.pad_being_made_site,
        )
        is Scratchpad.Standing.RealAt -> stringResource(
            R.string.pad_real_at, standing.host ?: stringResource(R.string.pad_real_at_own),
        )
        Scratchpad.Standing.NowAnApp -> stringResource(R.string.pad_now_app)
        is Scratchpad.Standing.Plain -> {
            // A Plain standing starts with the kind's word. A link line, when present, is added
            // after a middle dot, e.g. the Web word followed by " · " and the days-left text.
            val word = kindWord(standing.kind)
            val line = when (val link = standing.link) {
                // A null link line means no link detail at all, so only the kind word is returned.
                null -> null
                Scratchpad.LinkLine.NoLink -> stringResource(R.string.pad_no_link)
                Scratchpad.LinkLine.Expired -> stringResource(R.string.pad_link_expired)
                Scratchpad.LinkLine.ExpiresToday -> stringResource(R.string.pad_link_today)
                is Scratchpad.LinkLine.DaysLeft -> if (link.days == 1) {
                    stringResource(R.string.pad_link_one_day)
                } else {
                    stringResource(R.string.pad_link_days, link.days)
                }
            }
            line?.let { word + " · " + it } ?: word
        }
    }
}

/**
 * Like kindWord, this exhaustive when forces every new Kind to get a glyph.
 */
internal fun kindGlyph(kind: Scratchpad.Kind): ImageVector = when (kind) {
    Scratchpad.Kind.Web -> Icons.Outlined.Web
    Scratchpad.Kind.Guide -> Icons.Outlined.MenuBook
    Scratchpad.Kind.Tool -> Icons.Outlined.Build
}

/**
 * Every pad under "Made for you", with an optional note line on top, or an empty state when
 * there are none.
 */
@Composable
internal fun MadeForYouScreen(
    state: ScratchpadState?,
    onAsk: () -> Unit,
    onOpen: (String) -> Unit,
    onAskRelay: () -> Unit,
    onBack: () -> Unit,
) {
    // Routes the system back gesture to the same onBack as the bar's back control.
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { onAsk() }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        PushedBar(stringResource(R.string.life_tile_scratchpad), onBack) {
            // Read outside the semantics lambda, which cannot call composables.
            val description = stringResource(R.string.pad_ask)
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .tapClickable(
                        "life.made_for_you_screen.pad_none", ControlKind.GO, role = Role.Button, onClick = onAskRelay,
                    )
                    .semantics { contentDescription = description },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(20.dp), tint = Palette.ink)
            }
        }

        // A null state, as before the first answer to onAsk arrives, shows the same empty view as
        // a state that reports isEmpty.
        if (state == null || state.isEmpty) {
            EmptyState(Glyph.madeForYou, R.string.pad_none)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The note item appears only when noteLine has text. MadeForYouNoteItem returns a
                // function that is invoked with the item scope.
                if (state.noteLine.isNotEmpty()) {
                    item(key = "note") { MadeForYouNoteItem(state)(this) }
                }
                // Pads are keyed by their bare id here, unlike LifeScreen, which prefixes them.
                items(state.pads, key = { it.id }) { pad ->
                    MadeForYouRow(pad) { onOpen(pad.id) }
                }
            }
        }
    }
}

/** Toggles whether the pad is kept. */
@Composable
internal fun KeepButton(pad: Scratchpad, onCommand: (ScratchpadCommand, String) -> Unit) {
    // Kept-ness comes from whether pad.kept is non-null. The button sends Keep or Unkeep with the
    // pad id and does not flip itself; its label and icon change only when a new pad arrives with
    // kept updated.
    val kept = pad.kept != null
    val shown = stringResource(if (kept) R.string.pad_kept else R.string.pad_keep)
    val hint = stringResource(if (kept) R.string.pad_unkeep_hint else R.string.pad_keep_hint)
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .tapClickable(
                "life.keep_button", ControlKind.SET, label = hint, role = Role.Button,
                onClick = {
                    onCommand(
                        if (kept) ScratchpadCommand.Unkeep else ScratchpadCommand.Keep,
                        pad.id,
                    )
                },
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A check marks a kept pad, and the Apps icon offers keeping.
        Icon(if (kept) Icons.Outlined.Check else Icons.Outlined.Apps, null, Modifier.size(18.dp), tint = Palette.ink)
        Text(shown, style = RelayType.button, color = Palette.ink)
    }
}

/**
 * One pad: its live preview, its standing, and the controls to share, promote or forget it.
 * The screen closes itself if the pad disappears after it was shown.
 */
@Composable
internal fun ScratchpadScreen(
    id: String,
    state: ScratchpadState?,
    onAsk: () -> Unit,
    onCommand: (ScratchpadCommand, String) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    LaunchedEffect(Unit) { onAsk() }
    val context = LocalContext.current

    // A null state or an unknown id both give a null scratchpad. The screen then shows only the
    // bar with an empty title.
    val scratchpad = state?.pad(id)

    // A pad that was shown once and then goes away closes the screen.
    var seen by remember { mutableStateOf(false) }
    // seen latches true the first time the pad is found and never resets. The effect is keyed on
    // both values, so it reruns when either changes. For example, null (loading), then found (seen
    // becomes true), then null again triggers onBack. A pad that is never found leaves the screen
    // open.
    if (scratchpad != null) seen = true
    LaunchedEffect(scratchpad == null, seen) { if (scratchpad == null && seen) onBack() }

    // forgetting and pendingVerb each drive one of the confirmation dialogs drawn after the main
    // Column.
    var forgetting by remember { mutableStateOf(false) }
    var pendingVerb by remember { mutableStateOf<ScratchpadCommand?>(null) }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        // With no pad, the action slot returns early and shows nothing.
        PushedBar(scratchpad?.name ?: "", onBack) {
            // Keep shows only when keeping is allowed and the pad can open.
            if (scratchpad == null || state?.canKeep != true || !scratchpad.canOpen) return@PushedBar
            KeepButton(scratchpad, onCommand)
        }

        if (scratchpad != null) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Palette.raised),
                contentAlignment = Alignment.Center,
            ) {
                // A pad that cannot open gets an empty state in place of the live preview; the
                // preview is built from the pad id alone.
                if (scratchpad.canOpen) {
                    PreviewWindow(CardPreview.Pad(scratchpad.id, null), opensTo = true)
                } else {
                    EmptyState(Icons.Outlined.Web, R.string.pad_nothing_to_open)
                }
            }

            HorizontalDivider(color = Palette.line)

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // state is non-null here because scratchpad came from it. canShare stands in as
                // the bridge-alive flag, which can change the standing text.
                Text(
                    standingWords(scratchpad, bridgeAlive = state?.canShare == true),
                    style = RelayType.body,
                    color = Palette.inkMid,
                )

                // A live real app or site gets a row that opens its address, then its notes.
                val real = scratchpad.real
                // Only a Live real counterpart gets the open row and its notes. A Live one with a
                // null url still shows its notes without the row.
                if (real?.state == Scratchpad.Real.State.Live) {
                    val url = real.url
                    if (url != null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .tapClickable(
                                    "life.scratchpad_screen.pad_open_real", ControlKind.LEAVE, role = Role.Button,
                                ) {
                                    // The address is handed to LinkPlaces.open with the
                                    // composition's Context.
                                    open(context, url)
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Language, null, Modifier.size(20.dp), tint = Palette.ink)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                stringResource(R.string.pad_open_real),
                                style = RelayType.rowTitle,
                                color = Palette.ink,
                                modifier = Modifier.weight(1f),
                            )
                            // A null host leaves the trailing text blank.
                            Text(real.host ?: "", style = RelayType.body, color = Palette.inkMid)
                        }
                    }
                    if (real.notes.isNotEmpty()) {
                        Text(real.notes, style = RelayType.body, color = Palette.inkMid)
                    }
                }

                // Share shows only while the pad's link has not expired.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The expiry check runs at composition time, so an expired link is treated
                    // like no link and the Share control disappears on the next recomposition.
                    val link = scratchpad.link?.takeIf { !it.isExpired(System.currentTimeMillis()) }
                    if (link != null) {
                        ControlGlyph(
                            Icons.Outlined.Share,
                            stringResource(R.string.pad_share),
                            "scratchpad.share",
                            ControlKind.LEAVE,
                        ) { share(context, scratchpad.name, link.url) }
                    }
                    // Making an app or site is offered only for a pad that can open and has
                    // no real counterpart yet.
                    if (scratchpad.real == null && scratchpad.canOpen) {
                        // Tapping only records the verb. The AlertDialog below asks for
                        // confirmation before any command is sent.
                        ControlGlyph(
                            Icons.Outlined.AutoAwesome,
                            stringResource(R.string.pad_make_app),
                            "scratchpad.make_app",
                            ControlKind.GO,
                        ) { pendingVerb = ScratchpadCommand.App }
                        ControlGlyph(
                            Icons.Outlined.Language,
                            stringResource(R.string.pad_make_site),
                            "scratchpad.make_site",
                            ControlKind.GO,
                        ) { pendingVerb = ScratchpadCommand.Site }
                    }
                    // Forget is always offered for a shown pad and opens the confirm sheet rather
                    // than acting at once.
                    ControlGlyph(
                        Icons.Outlined.Delete,
                        stringResource(R.string.pad_forget),
                        "scratchpad.forget",
                        ControlKind.DELETE,
                    ) { forgetting = true }
                }
            }
        }
    }

    // The body text depends on whether the pad has a link. After Forget is sent, the pad vanishing
    // from state makes the seen logic close the screen.
    if (scratchpad != null && forgetting) {
        ConfirmSheet(
            sheetTag = "sheet.scratchpad.forget",
            confirmTag = "scratchpad.forget_confirm",
            confirmKind = ControlKind.DELETE,
            cancelTag = "scratchpad.forget_confirm.not_now",
            glyph = Glyph.delete,
            title = stringResource(R.string.pad_forget_title, scratchpad.name),
            body = stringResource(
                if (scratchpad.link == null) R.string.pad_forget_message else R.string.pad_forget_message_link,
            ),
            actionLabel = stringResource(R.string.pad_forget),
            cancelLabel = stringResource(R.string.life_keep),
            onConfirm = { onCommand(ScratchpadCommand.Forget, scratchpad.id) },
            onDismiss = { forgetting = false },
        )
    }

    // Confirms making the pad into an app or a site.
    if (scratchpad != null) {
        // The dialog lives only while pendingVerb is set. Confirming clears it before sending the
        // command, so the dialog closes right away. Dismissing, or choosing the keep button, only
        // clears it.
        pendingVerb?.let { verb ->
            TrackAlert("alert.scratchpad.promote")
            AlertDialog(
                onDismissRequest = { pendingVerb = null },
                confirmButton = {
                    TrackedTextButton(
                        "scratchpad.promote.make",
                        ControlKind.SEND,
                        onClick = {
                            pendingVerb = null
                            onCommand(verb, scratchpad.id)
                        },
                    ) {
                        // The button label follows the pending verb: App gives the app wording,
                        // and anything else gives the site wording.
                        Text(
                            stringResource(
                                if (verb == ScratchpadCommand.App) R.string.pad_make_app else R.string.pad_make_site,
                            ),
                        )
                    }
                },
                dismissButton = {
                    TrackedTextButton(
                        "scratchpad.promote.not_now",
                        ControlKind.GO,
                        onClick = { pendingVerb = null },
                    ) {
                        Text(stringResource(R.string.life_keep))
                    }
                },
                title = {
                    Text(
                        stringResource(
                            if (verb == ScratchpadCommand.App) R.string.pad_make_app_title else R.string.pad_make_site_title,
                            scratchpad.name,
                        ),
                        style = RelayType.rowTitle,
                        color = Palette.ink,
                    )
                },
                text = { promoteText() },
                containerColor = Palette.raised,
            )
        }
    }
}

/**
 * A 44dp round icon button. Clipping comes before background and tapClickable, so both the fill
 * and the touch feedback stay inside the circle. The description sits on the Box, and the icon's
 * description is null to avoid a second announcement.
 */
@Composable
private fun ControlGlyph(
    icon: ImageVector,
    description: String,
    tag: String,
    kind: ControlKind,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Palette.lift)
            .tapClickable(tag, kind, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Palette.ink)
    }
}

/** Opens a real app or site's address. */
private fun open(context: Context, url: String) = LinkPlaces.open(context, url)

/** Shares the pad's link through the system chooser. */
private fun share(context: Context, title: String, url: String) {
    // A plain-text send intent carries the pad name as subject and the link as text.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, url)
    // NEW_TASK is added because the chooser is started from a Context that may not be an Activity.
    // Any exception from presenting it is caught and dropped, so nothing is shown and the screen
    // stays as it was.
    try {
        Presenters.share(
            "picker.share.life_app",
            context,
            Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: Exception) { }
}
