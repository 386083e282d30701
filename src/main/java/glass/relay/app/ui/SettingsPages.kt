/*
 * Composable pages of the settings sheet, each fetching RelayApplication from the local context
 * and collecting its shared flows, mostly with lifecycle awareness. Pages do not hold the data
 * they show. They call methods on the shared objects (closing, yourAI, conversation, appLink), and
 * the collected flows bring results back and redraw the page. LaunchedEffects start loads when a
 * page enters composition, and DisposableEffects hand off clean-up when it leaves. Account
 * deletion and computer removal both go through a ConfirmSheet and then wait on a phase or stage
 * before calling their done callback.
 */
package glass.relay.app.ui

import android.text.format.DateUtils
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.account.AccountClosing
import glass.relay.bridge.accounts.CodingAccountRow
import glass.relay.bridge.accounts.ConnectorID
import glass.relay.bridge.computers.ComputerLearnCommand
import glass.relay.bridge.computers.ComputerLearningCard
import glass.relay.bridge.computers.ComputerLearningExclusion
import glass.relay.bridge.computers.ComputerLearningExclusions
import glass.relay.bridge.computers.ComputerReach
import glass.relay.bridge.computers.ComputerRemoval
import glass.relay.bridge.computers.ComputerTitle
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.computers.JoinedComputer
import glass.relay.bridge.computers.YourComputers
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.ComputerQuestion
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.onboarding.PermissionStatus
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.yourai.AnswerMode
import glass.relay.bridge.yourai.PhoneApp
import glass.relay.bridge.yourai.PhoneWords
import glass.relay.bridge.yourai.YourAIRow
import glass.relay.bridge.yourai.YourAIStanding
import java.util.Locale

/*
 * The settings sheet's own pages: My account, Your AI with its personality, Phones, Accounts with
 * a computer's page, the add-a-computer page and the never-look-at list, and Permissions and
 * Advanced.
 */

/** The column a settings page sits in. */
@Composable
private fun SettingsColumn(content: @Composable ColumnScope.() -> Unit) {
    // Scrolls as a whole, so a page longer than the screen needs no lazy list. The 24dp spacing
    // separates its groups.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        content = content,
    )
}

/**
 * My account: the signed-in email, the way to the mobile number, signing out, and deleting the
 * account. The deletion is carried by [RelayApplication.closing], past this page; once the account
 * is gone [onDeleted] runs.
 */
@Composable
internal fun AccountPage(onPhoneNumber: () -> Unit, onSignedOut: () -> Unit, onDeleted: () -> Unit) {
    // The application is fetched once and reused on later recompositions.
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    // phase drives three things here: whether the delete row has an action, the status line under
    // the groups, and the handoff once Deleted.
    val phase by app.closing.phase.collectAsStateWithLifecycle()
    var asking by remember { mutableStateOf(false) }
    // Keyed on phase, so this reruns on every phase change. On Deleted it calls settle with that
    // phase before onDeleted, so the closing state is settled before the caller moves on.
    LaunchedEffect(phase) {
        if (phase == AccountClosing.Phase.Deleted) {
            app.closing.settle(phase)
            onDeleted()
        }
    }
    // A refusal shown here is put back once the page is left.
    val shown by rememberUpdatedState(phase)
    // Keyed on Unit, so it is disposed only when the page leaves composition, not on each phase
    // change. Because shown comes from rememberUpdatedState, settle gets the last phase shown
    // rather than the one from first composition.
    DisposableEffect(Unit) { onDispose { app.closing.settle(shown) } }

    SettingsColumn {
        Group {
            // With no email known, a dash stands in.
            SettingsRow(Glyph.account, stringResource(R.string.yourai_email), app.account.email ?: "—", mono = false)
            Divided(1)
            SettingsRow(Glyph.handset, stringResource(R.string.number_page_title), "settings.mobile_number", ControlKind.GO, onPhoneNumber)
        }
        Group {
            SettingsRow(
                Icons.AutoMirrored.Outlined.Logout,
                stringResource(R.string.account_sign_out),
                "settings.account.sign_out",
                ControlKind.ACCOUNT,
                {
                    // signOut is called first and returns before onSignedOut, so the caller's
                    // navigation follows the sign-out call.
                    app.account.signOut()
                    onSignedOut()
                },
                chevron = false,
            )
            Divided(1)
            // The action is null while phase.working, the same way the info rows above pass no
            // action.
            SettingsRow(
                Glyph.delete,
                stringResource(R.string.account_delete),
                "settings.account.delete",
                ControlKind.DELETE,
                ({ asking = true }).takeIf { !phase.working },
                chevron = false,
            )
        }
        // Nothing is drawn for Idle or Deleted, since closingLine gives null for both.
        closingLine(phase)?.let { Text(it, color = Palette.inkMid, style = RelayType.body) }
    }
    // Confirming only starts the deletion through app.closing. Its progress is then shown through
    // phase, in the line above and the row's action, not by this sheet.
    if (asking) {
        ConfirmSheet(
            sheetTag = "sheet.account.delete",
            confirmTag = "settings.account.delete.confirm",
            confirmKind = ControlKind.DELETE,
            cancelTag = "settings.account.delete.not_now",
            glyph = Glyph.delete,
            title = stringResource(R.string.account_delete_title),
            body = stringResource(R.string.account_delete_body),
            actionLabel = stringResource(R.string.account_delete),
            cancelLabel = stringResource(R.string.accounts_keep_it),
            onConfirm = { app.closing.start() },
            onDismiss = { asking = false },
        )
    }
}

/** What the account page says of a deletion in hand or refused; the server's own words first. */
@Composable
private fun closingLine(phase: AccountClosing.Phase): String? = when (phase) {
    // Deleting, Idle and Deleted are matched by equality. Checking and Refused are matched by
    // type, since they are classes rather than single objects.
    AccountClosing.Phase.Deleting -> stringResource(R.string.account_deleting)
    is AccountClosing.Phase.Checking -> stringResource(R.string.account_delete_checking)
    is AccountClosing.Phase.Refused ->
        phase.said?.text(Locale.getDefault().language == "fr") ?: keyed(phase.refusal.sentenceKey)
    AccountClosing.Phase.Idle, AccountClosing.Phase.Deleted -> null
}

/**
 * Your AI: how the box stands, how it answers and talks, and the ways to its personality and to
 * the jobs' settings.
 */
@Composable
internal fun YourAIPage(onPersonality: () -> Unit, onJobs: () -> Unit) {
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    val status by app.yourAI.status.collectAsStateWithLifecycle()
    val claim by app.claimant.status.collectAsStateWithLifecycle()
    val answers by app.yourAI.answers.collectAsStateWithLifecycle()
    // Kept as a State holder rather than unwrapped with by, so YourAIPageContent gets the holder
    // and reads the value itself.
    val talk = app.conversation.talk.collectAsStateWithLifecycle()
    val pairing = app.boxes.pairing
    // Built from pairing, the claim status and the box status. It chooses both the explanatory
    // line and whether the try-again button shows.
    val standing = YourAIStanding.of(pairing, claim, status)
    SettingsColumn {
        Group {
            SettingsRow(Glyph.ai, stringResource(R.string.yourai_title), keyed(YourAIRow.of(pairing, status).wordKey), mono = false)
        }
        YourAIStanding.line(standing, pairing, claim, status)?.let { Text(keyed(it), color = Palette.inkMid, style = RelayType.body) }
        // Only the TryAgain fix gets a button on this page; tapping it asks appLink to wake the
        // link.
        if (standing.button == YourAIStanding.Fix.TryAgain) {
            PillButton(keyed(YourAIStanding.Fix.TryAgain.key), onClick = { app.appLink.wakeLink() }, id = "box.try_again", kind = ControlKind.SET)
        }
        Group {
            // The answer-mode menu appears only when answers offer a choice. Each choice is passed
            // as its wire value paired with its keyed title.
            if (answers.offersChoice) {
                // A chosen wire value that AnswerMode.of does not recognise gives null, and
                // setAnswer is not called.
                MenuRow(
                    icon = Icons.Outlined.Speed,
                    label = stringResource(R.string.yourai_answers),
                    node = "box.answer",
                    kind = ControlKind.SET,
                    choiceNode = "box.answer.choice",
                    changingWord = keyed(answers.mode.titleKey),
                    choices = answers.choices.map { it.wire to keyed(it.titleKey) },
                    onChoose = { wire -> AnswerMode.of(wire)?.let(app.yourAI::setAnswer) },
                )
            }
            YourAIPageContent(app, onPersonality, talk)
            SettingsRow(Glyph.working, stringResource(R.string.work_jobs), "box.jobs", ControlKind.GO, onJobs)
        }
    }
}

/** The personalities the box offers; a pick is kept once the box is told. */
@Composable
internal fun PersonalityPage(prefs: RelayPrefs) {
    val context = LocalContext.current
    val hub = remember { RelayApplication.from(context).conversation }
    val talk by hub.talk.collectAsStateWithLifecycle()
    SettingsColumn {
        Text(stringResource(R.string.meet_personality_detail), color = Palette.inkMid, style = RelayType.body)
        // The flag is set only when setPersonality returns true; a false return leaves
        // personalityChosen unchanged.
        PersonalityPicker(talk.personalities, talk.personality) { id ->
            if (hub.setPersonality(id)) prefs.personalityChosen = true
        }
    }
}

/** The phones with the app that reach the box: this one first, each other one cut off or let back. */
@Composable
internal fun PhonesPage() {
    val context = LocalContext.current
    val session = remember { RelayApplication.from(context).yourAI }
    val phones by session.phones.collectAsStateWithLifecycle()
    val refusal by session.phonesRefusal.collectAsStateWithLifecycle()
    // The phone list is requested each time the page enters composition. Until phones is non-null,
    // the looking line shows instead of the group.
    LaunchedEffect(Unit) { session.loadPhones() }
    SettingsColumn {
        // Copied into a local so the null check smart-casts; a delegated property cannot be
        // smart-cast.
        val state = phones
        if (state == null) {
            Text(stringResource(R.string.phones_looking), color = Palette.inkMid, style = RelayType.body)
        } else {
            // One clock reading per composition, so every row's seen-ago words are measured from
            // the same moment.
            val now = System.currentTimeMillis()
            Group {
                state.ordered.forEachIndexed { index, phone ->
                    Divided(index)
                    // The phone whose install matches state.you is this phone. It gets the
                    // this-phone title and no trailing action.
                    val mine = phone.install == state.you
                    val action: @Composable () -> Unit = { PhoneAction(phone) }
                    // The hint joins PhoneWords' parts with a middle dot. No parts gives an empty
                    // string, which becomes null so no hint is drawn.
                    SettingsRow(
                        Glyph.phoneApp,
                        phoneTitle(PhoneWords.title(phone, mine)),
                        "settings.phones.phone",
                        ControlKind.ACCOUNT,
                        null,
                        hint = PhoneWords.line(phone, mine, now).map { phonePart(it) }.joinToString(" · ").ifEmpty { null },
                        item = phone.install,
                        trailing = action.takeUnless { mine },
                    )
                }
                // The older row shows only when older is known. Its hint comes from
                // PhoneWords.older and may be absent.
                if (state.older.isKnown()) {
                    Divided(state.phones.size)
                    SettingsRow(
                        Glyph.phoneApp,
                        stringResource(R.string.phones_older),
                        "settings.phones.older",
                        ControlKind.ACCOUNT,
                        null,
                        hint = PhoneWords.older(state.older, now)?.let { phonePart(it) },
                    )
                }
            }
        }
        // A refusal's own message is shown when it has one; otherwise the generic
        // something-went-wrong words are shown.
        refusal?.let { Text(it.message ?: stringResource(R.string.yourai_wrong), color = Palette.ink, style = RelayType.body) }
    }
}

@Composable
private fun PhoneAction(phone: PhoneApp) {
    val context = LocalContext.current
    val session = remember { RelayApplication.from(context).yourAI }
    // The button flips on phone.refused. A refused phone gets the allow tag, call and label, and
    // any other phone gets disconnect, all keyed by the same install id.
    TrackedTextButton(
        if (phone.refused) "settings.phones.allow" else "settings.phones.disconnect",
        ControlKind.ACCOUNT,
        onClick = { if (phone.refused) session.allowPhone(phone.install) else session.disconnectPhone(phone.install) },
        item = phone.install,
    ) {
        Text(stringResource(if (phone.refused) R.string.accounts_allow else R.string.accounts_disconnect), color = Palette.inkMid, style = RelayType.meta)
    }
}

@Composable
private fun phoneTitle(title: PhoneWords.Title): String = when (title) {
    PhoneWords.Title.ThisPhone -> stringResource(R.string.phones_this_phone)
    is PhoneWords.Title.Named -> title.name
    PhoneWords.Title.Phone -> stringResource(R.string.phones_phone)
}

/**
 * Counts, minutes and hours go in as format arguments. SeenOn's atMs is formatted by DateUtils
 * with FORMAT_SHOW_DATE, so only a date is shown, with no time.
 */
@Composable
private fun phonePart(part: PhoneWords.Part): String = when (part) {
    is PhoneWords.Part.Model -> part.name
    PhoneWords.Part.Connected -> stringResource(R.string.phones_connected)
    is PhoneWords.Part.ConnectedCount -> stringResource(R.string.phones_connected_count, part.count)
    PhoneWords.Part.Disconnected -> stringResource(R.string.phones_disconnected)
    PhoneWords.Part.SeenJustNow -> stringResource(R.string.phones_seen_just_now)
    is PhoneWords.Part.SeenMinutes -> stringResource(R.string.phones_seen_minutes, part.minutes)
    is PhoneWords.Part.SeenHours -> stringResource(R.string.phones_seen_hours, part.hours)
    is PhoneWords.Part.SeenOn -> stringResource(
        R.string.phones_seen_on,
        DateUtils.formatDateTime(LocalContext.current, part.atMs, DateUtils.FORMAT_SHOW_DATE),
    )
}

/**
 * The permissions the app asks for, each with how it stands: one never asked is asked here, and
 * one already answered is changed in the system's settings. Coming back reads them again.
 */
@Composable
internal fun PermissionsPage(prefs: RelayPrefs) {
    val context = LocalContext.current
    // revision keys the status read below. It is bumped after each permission result and on each
    // resume, so a change made in system settings shows on return.
    var revision by remember { mutableIntStateOf(0) }
    // One Flight per page visit, shared by noteAsked and noteAnswered.
    val flight = remember { SetupPermissions.Flight() }
    // The permission whose request is in flight. The launcher callback does not read the result
    // map, so this is how noteAnswered learns which permission was answered.
    var asked by remember { mutableStateOf<AppPermission?>(null) }
    val ask = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestMultiplePermissions()) {
        asked?.let { permission ->
            SetupPermissions.noteAnswered(context, prefs, permission.moment ?: PermissionMoment.Launch, listOf(permission), flight)
        }
        // Bumped even when asked is null, so the statuses are read again after any result.
        revision++
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { revision++ }
    // Only permissions whose manifest list is non-empty for the running sdk are shown. A
    // permission with no manifest names on this version gets no row.
    val statuses = remember(revision) {
        SetupPermissions.statuses(context, prefs, AppPermission.entries.filter { it.manifest(SetupPermissions.sdk).isNotEmpty() })
    }
    SettingsColumn {
        Group {
            statuses.entries.forEachIndexed { index, (permission, status) ->
                Divided(index)
                // The title is looked up by key from the raw name: a raw value x gives the key
                // permission_x.
                SettingsRow(
                    Glyph.permissions,
                    keyed("permission_" + permission.raw),
                    "settings.permissions.permission",
                    ControlKind.CONSENT,
                    {
                        // The order matters: asked is set and the ask is noted before launch, so
                        // the result callback finds the permission. A null moment falls back to
                        // Launch in both notes.
                        if (status == PermissionStatus.NotDetermined) {
                            asked = permission
                            SetupPermissions.noteAsked(context, prefs, permission.moment ?: PermissionMoment.Launch, listOf(permission), flight)
                            ask.launch(permission.manifest(SetupPermissions.sdk).toTypedArray())
                        } else {
                            openAppSettings(context)
                        }
                    },
                    value = stringResource(
                        when (status) {
                            // NotDetermined shows a tap prompt rather than a state, since tapping
                            // that row asks in-app.
                            PermissionStatus.Granted -> R.string.permission_allowed
                            PermissionStatus.Denied -> R.string.permission_off
                            PermissionStatus.NotDetermined -> R.string.settings_permissions_tap
                        },
                    ),
                    item = permission.raw,
                )
            }
        }
    }
}

/** Advanced: the glasses' own facts, and their software update where this build offers it. */
@Composable
internal fun AdvancedPage() {
    SettingsColumn { AdvancedGlassesGroup() }
}

/**
 * Accounts: what asks for an answer (computers asking to join, sign-ins waiting, proposals), the
 * computers, what is connected, the AI's own accounts, what is sent without asking, and the
 * catalog to add an account from, searched through the box.
 */
@Composable
internal fun AccountsPage(
    onComputer: (JoinedComputer) -> Unit,
    onAddComputer: () -> Unit,
    onGroup: (String) -> Unit,
    onApp: (String) -> Unit,
    onSite: (String) -> Unit,
    onAsked: () -> Unit,
) {
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    val session = app.yourAI
    // directory, book and standing stay as State holders and are passed whole to the sections that
    // read them.
    val directory = session.connectors.collectAsStateWithLifecycle()
    val book = session.computers.collectAsStateWithLifecycle()
    val standing = session.standing.collectAsStateWithLifecycle()
    // rememberSaveable keeps the search text across configuration changes. It is passed as the
    // holder so the search item can write it.
    val query = rememberSaveable { mutableStateOf("") }
    // Null when the box gives no join command. It is passed as is to YourComputers.shows and to
    // the computers item.
    val command = remember { JoinCommand.of(app.boxes.boxId) }
    // The three loads start once, in this order, when the page enters composition.
    LaunchedEffect(Unit) {
        session.browse()
        session.askComputers()
        session.loadStanding()
    }
    // Keyed on session, so the clean-up object is rebuilt if the session instance changes.
    DisposableEffect(session) { AccountsSessionDisposable(session) }
    val shown = directory.value
    val catalog = shown.browsable
    // Coding accounts are matched against the current query on every recomposition.
    val found = CodingAccountRow.found(shown.codingAccounts, query.value)
    // The item order sets the page order: search, then pending joins, sign-ins and proposals, then
    // computers, connected, the AI's accounts, standing, found accounts and the catalog.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        // Each helper returns a content function, which is called here with this item scope as
        // receiver.
        item { AccountsSearchItem(query, session)(this) }
        // items(count) draws each entry by index; the helper gets the whole list and the index.
        items(shown.machines.size) { MachineJoinItemsContent(shown.machines)(this, it) }
        items(shown.signIns.size) { SignInItemsContent(shown.signIns)(this, it) }
        items(shown.proposals.size) { ProposalItemsContent(shown.proposals)(this, it) }
        // The computers section shows when YourComputers.shows allows it, given the joined
        // computers and whether a join command exists.
        if (YourComputers.shows(book.value.computers, command != null)) {
            item { AccountsYourComputersItem(onComputer, command, { onAddComputer() }, book)(this) }
        }
        if (shown.hasConnected) item { ConnectedSection(onGroup, onApp, onSite, directory)(this) }
        if (shown.codingAccounts.isNotEmpty()) item { with(YourAISection(directory)) { Content() } }
        if (standing.value.isNotEmpty()) item { StandingSection(standing)(this) }
        item { with(FoundAccountsItem(catalog, directory, found, query.value)) { Content() } }
        items(catalog.size) { AccountsPageItemContent(catalog, catalog, session, onAsked)(this, it) }
    }
}

/**
 * One joined computer: how it answers, what each connector may do on it, what learning leaves
 * alone ([onNeverLookAt]), and removing it, after which [onGone] runs.
 */
@Composable
internal fun ComputerPage(name: String, onNeverLookAt: () -> Unit, onGone: () -> Unit) {
    val context = LocalContext.current
    val session = remember { RelayApplication.from(context).yourAI }
    val book by session.computers.collectAsStateWithLifecycle()
    val learning by session.learning.collectAsStateWithLifecycle()
    val removal by session.removal.collectAsStateWithLifecycle()
    // With no match in the book, a bare JoinedComputer holding only the name is used, so the page
    // still draws.
    val computer = book.computers.firstOrNull { it.name == name } ?: JoinedComputer(name)
    var removing by remember { mutableStateOf(false) }
    // Keyed on name, so the computer is opened again if the page is shown for another name.
    LaunchedEffect(name) { session.openComputer(name) }
    // computer is captured when this effect starts for the name and is not updated by later
    // recompositions.
    DisposableEffect(name) { ComputerPageDisposeResult(session, computer) }
    val stage = removal.stage(name)
    // Runs on each stage change; on Removed, the page hands back through onGone.
    LaunchedEffect(stage) { if (stage == ComputerRemoval.Stage.Removed) onGone() }
    SettingsColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ComputerTitle.of(name), color = Palette.ink, style = RelayType.headline, modifier = Modifier.weight(1f))
            ComputerStatePill(computer)
        }
        // An unreachable computer gets a sentence whose key is chosen from its name.
        if (!computer.reachable) Text(keyed(ComputerReach.sentenceKey(name)), color = Palette.inkMid, style = RelayType.body)
        // Rows show only when the opened card's computer equals this name, ignoring case. For
        // example, name Desk matches an opened desk, while a card for another computer gives no
        // rows.
        val rows = book.opened?.takeIf { it.computer.equals(name, ignoreCase = true) }?.rows.orEmpty()
        if (rows.isNotEmpty()) {
            Group {
                rows.forEachIndexed { index, row ->
                    Divided(index)
                    SettingsRow(
                        Icons.Outlined.Apps,
                        ConnectorID(row.connector).displayName,
                        "connectors.computer.connector",
                        ControlKind.SET,
                        null,
                        item = row.connector,
                        trailing = { ComputerPageStatePill(row)() },
                    )
                }
            }
        }
        (learning.card(name) as? ComputerLearningCard.Shown)?.let { card ->
            Group {
                // This row appears only when the learning card for the name is Shown. Its value is
                // the exclusion count, left blank at zero.
                SettingsRow(
                    Glyph.learnFromComputer,
                    stringResource(R.string.learn_never_look_at),
                    "learn.never_look_at",
                    ControlKind.GO,
                    onNeverLookAt,
                    value = card.shown.exclusions.count.takeIf { it > 0 }?.toString(),
                )
            }
        }
        Group {
            // While Removing, the row shows the removing words and has no action. Otherwise it
            // offers removal, which opens the confirm sheet.
            SettingsRow(
                Glyph.delete,
                keyed(if (stage == ComputerRemoval.Stage.Removing) ComputerRemoval.REMOVING_KEY else ComputerRemoval.ACTION_KEY),
                "computer.remove",
                ControlKind.DELETE,
                ({ removing = true }).takeIf { stage != ComputerRemoval.Stage.Removing },
                chevron = false,
            )
        }
        (stage as? ComputerRemoval.Stage.Refused)?.let { Text(keyed(it.fault.lineKey), color = Palette.ink, style = RelayType.body) }
    }
    // Confirming asks the session to remove the computer. The outcome comes back through removal's
    // stage, which drives this row, the refused line and onGone.
    if (removing) {
        ConfirmSheet(
            sheetTag = "sheet.computer.remove",
            confirmTag = "computer.remove.confirm",
            confirmKind = ControlKind.DELETE,
            cancelTag = "computer.remove.not_now",
            glyph = Glyph.delete,
            title = stringResource(R.string.computer_remove_named, ComputerRemoval.confirmName(name)),
            body = keyed(ComputerRemoval.CONFIRM_LINE_KEY),
            actionLabel = keyed(ComputerRemoval.ACTION_KEY),
            cancelLabel = stringResource(R.string.accounts_keep_it),
            onConfirm = { session.removeComputer(name) },
            onDismiss = { removing = false },
        )
    }
}

/** The apps and sites learning never looks at on [computer]: each can be taken off, more added. */
@Composable
internal fun NeverLookAtPage(computer: String) {
    val context = LocalContext.current
    val session = remember { RelayApplication.from(context).yourAI }
    val learning by session.learning.collectAsStateWithLifecycle()
    // Kept with remember, not rememberSaveable, so the typed text is lost on a configuration
    // change.
    var typed by remember { mutableStateOf("") }
    // Opens the computer on entry, as ComputerPage does.
    LaunchedEffect(computer) { session.openComputer(computer) }
    // Until the card for this computer is Shown, the list reads as EMPTY and the nothing-listed
    // line shows.
    val list = (learning.card(computer) as? ComputerLearningCard.Shown)?.shown?.exclusions ?: ComputerLearningExclusions.EMPTY
    // Each change sends the whole new list, built from list by removing or adding one entry, as a
    // single Exclude command.
    val change: (ComputerLearningExclusions) -> Unit = { session.learnOnComputer(computer, ComputerLearnCommand.Exclude(it)) }
    SettingsColumn {
        if (list.count == 0) {
            Text(stringResource(R.string.learn_nothing_listed), color = Palette.inkMid, style = RelayType.body)
        } else {
            Group {
                list.entries.forEachIndexed { index, entry ->
                    Divided(index)
                    // Apps and sites get different icons, chosen by isApp.
                    SettingsRow(
                        if (entry.isApp) Icons.Outlined.Apps else Icons.Outlined.Language,
                        entry.title,
                        "learn.never_look_at.entry",
                        ControlKind.SET,
                        null,
                        hint = entry.detail,
                        item = entry.id,
                        trailing = {
                            TrackedTextButton("learn.never_look_at.remove", ControlKind.DELETE, onClick = { change(list.removing(entry)) }, item = entry.id) {
                                Text(stringResource(R.string.learn_remove), color = Palette.inkMid, style = RelayType.meta)
                            }
                        },
                    )
                }
            }
        }
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(stringResource(R.string.learn_app_or_site)) },
        )
        // Parsed on every recomposition. A null parse disables Add, and onClick checks again
        // before sending.
        val entry = ComputerLearningExclusion.parse(typed)
        PillButton(
            stringResource(R.string.learn_add),
            enabled = entry != null,
            onClick = {
                if (entry != null) {
                    change(list.adding(entry))
                    // The field is cleared only after the change has been sent.
                    typed = ""
                }
            },
            id = "learn.never_look_at.add",
            kind = ControlKind.SET,
        )
    }
}

/**
 * Adding a computer from Settings: the line to run on it, with the desktop link mailed to the
 * account's address for the computer named; [onDone] once it joined or the question is over.
 */
@Composable
internal fun AddComputerSettingsPage(onDone: () -> Unit) {
    val context = LocalContext.current
    val app = remember { RelayApplication.from(context) }
    // The computers are copied once on entry, not collected, so AddComputerPage gets the list as
    // it was when the page opened.
    val existing = remember { app.yourAI.computers.value.computers }
    val downloads by DesktopDownloadsList.latest.collectAsState()
    val question = remember { mutableStateOf<ComputerQuestion?>(null) }
    // Starts one read of the desktop downloads; downloads updates when latest emits.
    LaunchedEffect(Unit) { DesktopDownloadsList.read() }
    // The Accounts page offers this page only for a box that gives a join command.
    val command = remember { JoinCommand.of(app.boxes.boxId) } ?: return
    // Reached only with a non-null command; without one the page returned above and draws nothing.
    AddComputerPage(command, existing, onDone) {
        Text(stringResource(R.string.computers_run_this), color = Palette.inkMid, style = RelayType.body)
        JoinLine(command)
        // The question picked in the foot is kept in question. Answering it calls onDone, the same
        // callback AddComputerPage gets.
        ComputerQuestionFoot(question.value, app.account.email, downloads, { question.value = it }, onAnswered = onDone)
    }
}
