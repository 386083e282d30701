package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.Telemetry
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.diagnostics.ConsentSource
import glass.relay.bridge.steer.ControlKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A line of text followed by an underlined details label; tapping anywhere on the line calls
 * [onDetails].
 */
@Composable
fun ConsentLine(
    text: String,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Center,
) {
    // The same label string is drawn underlined in the text and passed as the tap's label.
    val label = stringResource(R.string.consent_details)
    val a11y = buildAnnotatedString {
        append(text)
        append(' ')
        withStyle(
            SpanStyle(color = Palette.ink, fontWeight = FontWeight.Medium, textDecoration = TextDecoration.Underline),
        ) { append(label) }
    }
    // The whole line opens the details; it is at least 44dp tall.
    val gravity = if (align == TextAlign.Center) Alignment.Center else Alignment.CenterStart
    // The Box, not the Text, carries the click, so the whole line including padding is one target
    // of at least 44dp exposed as a button.
    Box(
        contentAlignment = gravity,
        modifier = modifier.heightIn(min = 44.dp)
            .tapClickable(
                "consent.line",
                ControlKind.GO,
                style = AppEventTapStyle.Link,
                label = label,
                role = Role.Button,
                onClick = onDetails,
            ),
    ) { Text(a11y, style = RelayType.meta, color = Palette.inkMid, textAlign = align) }
}

/** The short post-update notice: the text opens the details, OK confirms. */
@Composable
fun ConsentUpdateLine(onDetails: () -> Unit, onOk: () -> Unit) {
    // A rounded surface holding the line's text and an OK button.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp)).background(Palette.surface).padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val label = stringResource(R.string.consent_update_line)
        // weight(1f) lets the line take the leftover width, so the OK button keeps its natural
        // size however long the text is.
        ConsentLine(label, onDetails, Modifier.weight(1f), align = TextAlign.Start)
        TrackedTextButton("consent.update_ok", ControlKind.CONSENT, onClick = onOk) {
            Text(stringResource(android.R.string.ok))
        }
    }
}

/**
 * The bottom sheet with the consent explanation and the two switches.
 *
 * @param onActivity Called when the "app activity" switch is flipped.
 * @param onConversations Called when the "conversations" switch is flipped.
 * @param onDone Called by the sheet's Done button.
 * @param onClose Called when the sheet is dismissed.
 */
@Composable
fun ConsentDetailsSheet(
    activity: Boolean,
    conversations: Boolean,
    onActivity: (Boolean) -> Unit,
    onConversations: (Boolean) -> Unit,
    onDone: () -> Unit,
    onClose: () -> Unit,
) {
    // Skip the partially expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Screen tracking is called whenever the sheet is composed, so each opening is recorded under
    // this name.
    TrackScreen("sheet.consent.details")
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = Palette.raised) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .padding(bottom = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.consent_sheet_title), style = RelayType.title, color = Palette.ink)
            Text(stringResource(R.string.consent_sheet_body), style = RelayType.body, color = Palette.inkMid)
            // The two switches grouped together.
            Group {
                ToggleRow(
                    Icons.Outlined.Analytics,
                    stringResource(R.string.consent_switch_activity),
                    activity,
                    tag = "consent.details.activity",
                    kind = ControlKind.CONSENT,
                    onChange = onActivity,
                )
                ToggleRow(
                    Icons.Outlined.ChatBubbleOutline,
                    stringResource(R.string.consent_switch_conversations),
                    conversations,
                    tag = "consent.details.conversations",
                    kind = ControlKind.CONSENT,
                    onChange = onConversations,
                )
            }
            // Done has no handler of its own; each host decides what closing means.
            PillButton(
                text = stringResource(R.string.consent_sheet_done),
                primary = true,
                enabled = true,
                onClick = onDone,
                id = "consent.details.done",
                kind = ControlKind.GO,
            )
        }
    }
}

/**
 * The welcome stage with the consent line in its lower slot while consent is undecided.
 * Starting confirms the draft choice if nothing has been decided yet.
 *
 * @param onStart Continue past the welcome stage.
 */
@Composable
fun WelcomeWithConsent(onStart: () -> Unit) {
    val consent = remember { Telemetry.consent }
    val state by consent.state.collectAsState()
    // Switch flips on the welcome sheet land only in this remembered draft; nothing is persisted
    // until Start confirms it with ConsentSource.Install.
    val draft = remember { ConsentDraft() }
    var detailsOpen by remember { mutableStateOf(false) }
    // Start re-checks isDecided at tap time instead of trusting the collected state, so a
    // decision made elsewhere in the meantime is never overwritten by this draft.
    WelcomeStage(
        onStart = {
            // Continuing confirms the draft only if consent hasn't been decided yet.
            if (!consent.isDecided) consent.confirm(draft.activity, draft.conversations, ConsentSource.Install)
            onStart()
        },
        content = if (state.decided) null else {
            {
                ConsentLine(
                    stringResource(R.string.consent_welcome_line),
                    onDetails = { consent.detailsOpened(); detailsOpen = true },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
    // Closing the sheet only hides it; the draft survives, so reopening shows the earlier choices
    // and Start confirms them.
    if (detailsOpen) ConsentDraftSheet(draft) { detailsOpen = false }
}

/**
 * The post-update consent line, shown while consent is undecided. OK confirms the draft choice;
 * the line's text opens the details sheet.
 */
@Composable
fun ConsentUpdateHost() {
    val consent = remember { Telemetry.consent }
    val state by consent.state.collectAsState()
    // Once decided, the notice is not shown.
    if (state.decided) return
    // These remembers sit after the early return, so they exist only while consent is undecided;
    // once decided, the draft and the open flag leave composition.
    val draft = remember { ConsentDraft() }
    var detailsOpen by remember { mutableStateOf(false) }
    // OK confirms the current draft with ConsentSource.Update; once the decided state arrives, the
    // early return above hides the whole notice.
    ConsentUpdateLine(
        onDetails = { consent.detailsOpened(); detailsOpen = true },
        onOk = { consent.confirm(draft.activity, draft.conversations, ConsentSource.Update) },
    )
    if (detailsOpen) ConsentDraftSheet(draft) { detailsOpen = false }
}

/**
 * Wires [ConsentDetailsSheet] to a host's [ConsentDraft]: switch flips go into the draft, and
 * both Done and dismissal call [onClose].
 */
@Composable
private fun ConsentDraftSheet(draft: ConsentDraft, onClose: () -> Unit) {
    val consent = remember { Telemetry.consent }
    // Switching a draft off reports draftSwitchedOff with the switch's key, while switching on
    // records nothing; the draft alone carries the value to the host's confirm.
    ConsentDetailsSheet(
        activity = draft.activity,
        conversations = draft.conversations,
        onActivity = { on ->
            draft.activity = on
            if (!on) consent.draftSwitchedOff("activity")
        },
        onConversations = { on ->
            draft.conversations = on
            if (!on) consent.draftSwitchedOff("conversations")
        },
        onDone = onClose,
        onClose = onClose,
    )
}

/**
 * The consent rows in Settings: a row that opens the details sheet and the two switches.
 */
@Composable
fun HelpMakeBetterRows() {
    val consent = remember { Telemetry.consent }
    val state by consent.state.collectAsState()
    // Fetch consent on the IO dispatcher when shown and whenever the decided flag changes.
    androidx.compose.runtime.LaunchedEffect(state.decided) {
        // The fetch runs off the main thread. The effect restarts when the decided flag flips and
        // is cancelled when these rows leave composition.
        withContext(Dispatchers.IO) { consent.fetch() }
    }
    var detailsOpen by remember { mutableStateOf(false) }
    SettingsRow(
        icon = Glyph.helpImprove,
        title = stringResource(R.string.consent_settings_title),
        id = "settings.consent.details",
        kind = ControlKind.GO,
        onClick = { consent.detailsOpened(); detailsOpen = true },
        chevron = false,
    )
    // Each switch passes only its own named argument to change(), so flipping one leaves the other
    // field untouched; checked follows the collected state, not a local copy.
    ToggleRow(
        icon = Glyph.appActivity,
        label = stringResource(R.string.consent_switch_activity),
        checked = state.activity,
        tag = "settings.consent.activity",
        kind = ControlKind.CONSENT,
        onChange = { consent.change(activity = it) },
    )
    ToggleRow(
        icon = Glyph.chat,
        label = stringResource(R.string.consent_switch_conversations),
        checked = state.conversations,
        tag = "settings.consent.conversations",
        kind = ControlKind.CONSENT,
        onChange = { consent.change(conversations = it) },
    )
    // Unlike the welcome and update hosts, this sheet reads the persisted state, so its switches
    // and the rows above always show the same values.
    if (detailsOpen) {
        // Switches persist right away; Done and dismissal only close the sheet.
        ConsentDetailsSheet(
            activity = state.activity,
            conversations = state.conversations,
            onActivity = { on -> consent.change(activity = on) },
            onConversations = { on -> consent.change(conversations = on) },
            onDone = { detailsOpen = false },
            onClose = { detailsOpen = false },
        )
    }
}
