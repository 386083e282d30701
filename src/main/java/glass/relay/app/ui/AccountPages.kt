/*
 * Renders detail pages for three kinds of connector, namely an account group, a connected app and
 * a website, along with the private building blocks they share and one text helper. Each page
 * collects the session's connectors flow, finds its item by key, and calls onGone once that item
 * is missing. User actions call session methods such as revoke, addAccount, connectApp,
 * disconnectApp and removeSite. The app and site pages also watch the session's single errand, but
 * only after they have started an action themselves. They show its refusal text, and they hand the
 * owned errand to a disposable effect when the page leaves composition.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackAlert
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.accounts.AccountsErrand
import glass.relay.bridge.accounts.ConnectorRow
import glass.relay.bridge.accounts.WebsiteSignIn
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/**
 * Detail page for one connector group: its signed-in accounts, a way to add
 * another one, and a confirmation before an account is turned off.
 */
@Composable
fun ConnectorAccountPage(kind: String, onGone: () -> Unit) {
    // The session is remembered with no keys, so it is looked up from the application once while
    // this page stays composed.
    val session = LocalContext.current.run {
        androidx.compose.runtime.remember { RelayApplication.from(this).yourAI }
    }
    // Every new connectors value recomposes the page and repeats the group lookup below.
    val connectors by session.connectors.collectAsStateWithLifecycle()
    // If two groups share an id, the first one in list order wins.
    val group = connectors.groups.firstOrNull { it.id == kind }
    // The effect below calls the latest onGone through this holder, so a new lambda from the
    // caller does not restart it. Because its key is group == null, the effect restarts only when
    // that test flips.
    val currentOnGone by rememberUpdatedState(onGone)
    // Leave the page once the group no longer exists.
    LaunchedEffect(group == null) { if (group == null) currentOnGone() }
    // The return comes after the effect has been registered. Returning here also skips the
    // remembered dialog state below, so that state starts fresh if this part is composed again.
    if (group == null) return

    // Holds the row waiting for turn-off confirmation; null means no sheet is shown.
    var revoking by remember { mutableStateOf<ConnectorRow?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Holds the text typed into the add-account dialog. Every way out of the dialog resets it to
    // empty.
    var label by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The glyph's kind is read from the group's first account, so the group is expected to
        // hold at least one account here.
        DetailHeader(
            glyph = { ConnectorGlyph(kind = group.accounts.first().id.kind, title = group.title, size = 56.dp) },
            title = group.title,
        )

        // Draws one card per account, in list order; each card's turn-off button records its own
        // row in revoking.
        group.accounts.forEach { row ->
            DetailCard {
                AccountLines(
                    row = row,
                    multiAccount = group.isMultiAccount,
                    title = group.title,
                    onRevoke = { revoking = row },
                )
            }
        }
        // A text-only control of at least 44dp height that opens the add-account dialog.
        Box(
            Modifier.heightIn(min = 44.dp)
                .tapClickable(
                    id = "connectors.group.add",
                    kind = ControlKind.ACCOUNT,
                    role = Role.Button,
                    onClick = { adding = true },
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                stringResource(R.string.accounts_add_another_account),
                color = Palette.inkMid,
                style = RelayType.body.copy(fontWeight = FontWeight.Medium),
            )
        }
    }

    // For example, title "Mail" with label "work" gives "Mail · work". A row without a label shows
    // just "Mail".
    revoking?.let { row ->
        // The account's own label, when it has one, follows its title.
        val name = row.id.label?.let { "${row.title} \u00b7 $it" } ?: row.title
        // Confirming calls session.revoke with the row captured when the sheet opened. Dismissing
        // sets revoking back to null, which removes the sheet.
        ConfirmSheet(
            sheetTag = "sheet.accounts.revoke",
            confirmTag = "connectors.account.revoke_confirm",
            confirmKind = ControlKind.ACCOUNT,
            cancelTag = "connectors.account.revoke_confirm.not_now",
            glyph = Glyph.off,
            title = stringResource(R.string.accounts_turn_off_named, name),
            body = stringResource(R.string.accounts_loses_access),
            actionLabel = stringResource(R.string.accounts_turn_off),
            cancelLabel = stringResource(R.string.accounts_keep_it),
            onConfirm = { session.revoke(row) },
            onDismiss = { revoking = null },
        )
    }

    // Confirm, cancel and outside dismissal all clear label and adding together, so the next time
    // the dialog opens it starts empty.
    if (adding) {
        // Composed only while the dialog is showing, under this alert id.
        TrackAlert("alert.accounts.add_another")
        // The sign-in button passes the group kind and whatever label was typed, including an
        // empty one, to addAccount before the dialog closes.
        AlertDialog(
            onDismissRequest = {
                adding = false
                label = ""
            },
            confirmButton = {
                TrackedTextButton(
                    id = "connectors.group.add.sign_in",
                    kind = ControlKind.ACCOUNT,
                    onClick = {
                        session.addAccount(kind, label)
                        label = ""
                        adding = false
                    },
                ) { Text(stringResource(R.string.accounts_open_on_phone)) }
            },
            dismissButton = {
                TrackedTextButton(
                    id = "connectors.group.add.cancel",
                    kind = ControlKind.GO,
                    onClick = {
                        label = ""
                        adding = false
                    },
                ) { Text(stringResource(R.string.sheet_not_now)) }
            },
            title = {
                Text(
                    stringResource(R.string.accounts_add_another_named, group.title),
                    style = RelayType.rowTitle,
                    color = Palette.ink,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        stringResource(R.string.accounts_add_another_line),
                        style = RelayType.body,
                        color = Palette.inkMid,
                    )
                    // The hint and the field are stacked in one Box, both aligned CenterStart, so
                    // the hint sits where typed text will appear.
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(22.dp))
                            .background(Palette.lift)
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Placeholder shown until something is typed.
                        if (label.isEmpty()) {
                            Text(
                                stringResource(R.string.accounts_add_another_hint),
                                style = RelayType.body,
                                color = Palette.inkDim,
                            )
                        }
                        // The field is single-line, with autocorrect off and no automatic
                        // capitalization, so the label reaches addAccount exactly as typed.
                        BasicTextField(
                            value = label,
                            onValueChange = { label = it },
                            singleLine = true,
                            textStyle = RelayType.body.copy(color = Palette.ink),
                            cursorBrush = SolidColor(Palette.ink),
                            keyboardOptions = KeyboardOptions(
                                autoCorrectEnabled = false,
                                capitalization = KeyboardCapitalization.None,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
            containerColor = Palette.raised,
        )
    }
}

/**
 * Draws one account: its name line and turn-off button, its opens lines, an optional write-consent
 * prompt, and an optional footnote.
 */
@Composable
private fun AccountLines(row: ConnectorRow, multiAccount: Boolean, title: String, onRevoke: () -> Unit) {
    // This is resolved the same way as on the pages; it is needed only for the allow-write action.
    val session = LocalContext.current.run {
        androidx.compose.runtime.remember { RelayApplication.from(this).yourAI }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A label is shown only when the group has several accounts, as the comment below
            // notes. It is still used for the button's spoken name.
            val label = row.id.label
            // Only groups with several accounts name each one.
            if (multiAccount && label != null) {
                Text(
                    label,
                    color = Palette.ink,
                    style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                )
            }
            // Pushes the turn-off button to the end of the row, whether or not a label is drawn.
            Spacer(Modifier.weight(1f))
            // The spoken name varies by case. For a multi-account row labelled "work", it is
            // formatted with "work". For a multi-account row with no label, it is formatted with
            // an empty string. For a single-account group, it is formatted with the row title.
            val revokeLabel = stringResource(
                R.string.accounts_turn_off_label,
                if (multiAccount) (label ?: "") else row.title,
            )
            // The visible text is the same generic "turn off" on every row. The content
            // description and the item key tell the rows apart.
            TrackedTextButton(
                id = "connectors.account.revoke",
                kind = ControlKind.ACCOUNT,
                onClick = onRevoke,
                modifier = Modifier.heightIn(min = 44.dp).semantics {
                    contentDescription = revokeLabel
                },
                item = row.id.key,
            ) { Text(stringResource(R.string.accounts_turn_off)) }
        }
        // Draws one line per entry in opens; an empty list draws nothing.
        row.opens.forEach { open -> Text(open, color = Palette.inkMid, style = RelayType.body) }
        // The write text and its allow button appear together, and only when write is non-null.
        row.write?.let { write ->
            Text(
                write,
                color = Palette.inkMid,
                style = RelayType.body,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The string is resolved here because stringResource is a composable call and cannot
            // run inside the semantics block.
            val allowLabel = stringResource(R.string.accounts_allow_named, title)
            TrackedTextButton(
                id = "connectors.account.allow_write",
                kind = ControlKind.CONSENT,
                onClick = { session.allowWrite(row) },
                modifier = Modifier.semantics {
                    contentDescription = allowLabel
                },
                item = row.id.key,
            ) { Text(stringResource(R.string.accounts_allow)) }
        }
        // A footnote is run through said before display, like the refusal and disclosure texts
        // elsewhere in this file.
        row.footnote?.let { footnote ->
            Text(said(footnote), color = Palette.inkMid, style = RelayType.body)
        }
    }
}

/**
 * Detail page for one connected app. The connect pill stays visible but
 * disabled, with a spinner, while a connect request is waiting.
 */
@Composable
fun ConnectorAppPage(toolkit: String, onGone: () -> Unit) {
    // The same remembered session lookup as on the account page.
    val session = LocalContext.current.run {
        androidx.compose.runtime.remember { RelayApplication.from(this).yourAI }
    }
    val connectors by session.connectors.collectAsStateWithLifecycle()
    // The session exposes a single nullable errand, which this page may or may not have started.
    val errand by session.errand.collectAsStateWithLifecycle()
    // The app is found by its toolkit; the first match wins.
    val app = connectors.apps.firstOrNull { it.toolkit == toolkit }
    val currentOnGone by rememberUpdatedState(onGone)
    // This effect is registered before the early return, so it still runs when the app disappears.
    LaunchedEffect(app == null) { if (app == null) currentOnGone() }

    // This flag shows the disconnect confirmation sheet.
    var confirmDisconnect by remember { mutableStateOf(false) }
    // Set once this page has started a connect or disconnect.
    var acting by remember { mutableStateOf(false) }

    // Only an errand this page started for this app counts.
    val myErrand: AccountsErrand? = errand?.takeIf {
        // Until acting is set, even a matching errand is ignored. For toolkit "x", only
        // AppConnect("x") or AppDisconnect("x") qualifies, compared by equality; an errand for "y"
        // never does.
        acting && (
            it.act == AccountsErrand.Act.AppConnect(toolkit) ||
                it.act == AccountsErrand.Act.AppDisconnect(toolkit)
            )
    }
    // A State holder, rather than a plain value, lets the disposable read the errand owned at
    // disposal time, not the one from the first composition.
    val currentMyErrand = rememberUpdatedState(myErrand)
    // This runs once per visit to the page. On leaving, the errand this page owned at that moment,
    // if any, is cleared; it is read through the updated-state holder. It is registered before
    // the early return so it stays in place when the app disappears.
    androidx.compose.runtime.DisposableEffect(Unit) { ConnectorAppPageDisposable(session, currentMyErrand) }

    // Everything below needs a present app. The effects above are already in place.
    app ?: return

    // The spinner shows only for this page's own connect errand while it is Waiting. A disconnect
    // errand, or a Refused connect, leaves the pill idle.
    val connecting = myErrand != null && myErrand.act is AccountsErrand.Act.AppConnect &&
        myErrand.state == AccountsErrand.State.Waiting

    // The layout matches the other detail pages: a scrolling column with 20dp side padding and
    // 16dp gaps.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        DetailHeader(
            glyph = { ConnectorGlyph(kind = app.connectorID.kind, title = app.title, size = 56.dp) },
            title = app.title,
            subtitle = app.line?.let { said(it) },
        )

        // A fixed disclosure text, the same for every app.
        DetailCard { Text(stringResource(R.string.accounts_app_disclosure), color = Palette.inkMid, style = RelayType.body) }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The connect pill is offered only when the app does not hold the sign-in.
            if (!app.holdsTheSignIn) {
                // acting is set before connectApp, so the errand that follows passes the myErrand
                // filter. While it waits, the pill is faded, disabled and shows a spinner.
                DetailPill(
                    tag = "connectors.app_screen.connect",
                    kind = ControlKind.ACCOUNT,
                    label = stringResource(R.string.accounts_connect_again),
                    style = DetailPillKind.Primary,
                    enabled = !connecting,
                    loading = connecting,
                    onClick = {
                        acting = true
                        session.connectApp(app.toolkit)
                    },
                )
            }
            // The trailing lambda is onClick; tapping only opens the confirmation, and nothing is
            // disconnected yet.
            DetailPill(
                tag = "connectors.app_screen.disconnect",
                kind = ControlKind.ACCOUNT,
                label = stringResource(R.string.accounts_disconnect),
                style = DetailPillKind.Secondary,
            ) { confirmDisconnect = true }
        }

        (myErrand?.state as? AccountsErrand.State.Refused)?.let { refusal ->
            RefusalLine(said(refusal.said))
        }
    }

    // Confirming also sets acting first, so the resulting AppDisconnect errand is treated as this
    // page's own.
    if (confirmDisconnect) {
        // This uses the off glyph and ACCOUNT kind, as the account turn-off sheet does, but with
        // disconnect wording.
        ConfirmSheet(
            sheetTag = "sheet.accounts.app_disconnect",
            confirmTag = "connectors.app_screen.disconnect_confirm",
            confirmKind = ControlKind.ACCOUNT,
            cancelTag = "connectors.app_screen.disconnect_confirm.not_now",
            glyph = Glyph.off,
            title = stringResource(R.string.accounts_disconnect_named, app.title),
            body = stringResource(R.string.accounts_loses_access),
            actionLabel = stringResource(R.string.accounts_disconnect),
            cancelLabel = stringResource(R.string.accounts_keep_it),
            onConfirm = {
                acting = true
                session.disconnectApp(app)
            },
            onDismiss = { confirmDisconnect = false },
        )
    }
}

/**
 * Detail page for a saved website sign-in. It offers a password-change sheet and a removal
 * confirmation, and it shows a refusal for a removal this page started. It leaves through onGone
 * once the site is missing.
 */
@Composable
fun ConnectorSitePage(kind: String, onGone: () -> Unit) {
    val session = LocalContext.current.run {
        androidx.compose.runtime.remember { RelayApplication.from(this).yourAI }
    }
    val connectors by session.connectors.collectAsStateWithLifecycle()
    val errand by session.errand.collectAsStateWithLifecycle()
    // Sites are matched by id.kind, not by a separate id field; the first match wins.
    val site = connectors.sites.firstOrNull { it.id.kind == kind }
    val currentOnGone by rememberUpdatedState(onGone)
    // As on the other pages, this calls the latest onGone once the site lookup becomes null.
    LaunchedEffect(site == null) { if (site == null) currentOnGone() }

    var changingPassword by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    // Set once this page has started a removal.
    var acting by remember { mutableStateOf(false) }

    // Only a removal this page started for this site counts.
    val myErrand: AccountsErrand? = errand?.takeIf {
        // Only a SiteRemove for this kind counts; anything started from the password sheet is not
        // matched here.
        acting && it.act == AccountsErrand.Act.SiteRemove(kind)
    }
    val currentMyErrand = rememberUpdatedState(myErrand)
    // Keyed on Unit, so it is set up once per visit and is registered before the early return
    // below, like the app page's effect.
    androidx.compose.runtime.DisposableEffect(Unit) { ConnectorSitePageDisposable(session, currentMyErrand) }

    // Effects and remembered flags are in place before this return.
    site ?: return

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        DetailHeader(
            glyph = {
                ConnectorGlyph(
                    kind = site.id.kind,
                    title = site.title,
                    size = 56.dp,
                    symbol = Icons.Outlined.Language,
                )
            },
            title = site.title,
        )
        // Unlike the app page's fixed disclosure, this text comes from the site itself and is run
        // through said.
        DetailCard { Text(said(site.disclosure), color = Palette.inkMid, style = RelayType.body) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            DetailPill(
                tag = "connectors.site.change_password",
                kind = ControlKind.ACCOUNT,
                label = stringResource(R.string.accounts_change_password),
                style = DetailPillKind.Secondary,
            ) { changingPassword = true }
            DetailPill(
                tag = "connectors.site.remove",
                kind = ControlKind.DELETE,
                label = stringResource(R.string.accounts_remove),
                style = DetailPillKind.Plain,
            ) { confirmRemove = true }
        }
        (myErrand?.state as? AccountsErrand.State.Refused)?.let { refusal ->
            RefusalLine(said(refusal.said))
        }
    }

    // The change-password sheet and the removal confirmation have separate flags, so each opens
    // independently.
    if (changingPassword) {
        // The sheet starts from the flow that WebsiteSignIn.changingPassword builds for this site;
        // closing it clears the flag.
        WebsiteSheet(
            name = "sheet.accounts.website_change",
            start = WebsiteSignIn.changingPassword(site),
            onClose = { changingPassword = false },
        )
    }
    if (confirmRemove) {
        // This uses the DELETE kind and delete glyph, matching the Remove pill. acting is set
        // before removeSite so the errand is tracked.
        ConfirmSheet(
            sheetTag = "sheet.accounts.website_remove",
            confirmTag = "connectors.site.remove_confirm",
            confirmKind = ControlKind.DELETE,
            cancelTag = "connectors.site.remove_confirm.not_now",
            glyph = Glyph.delete,
            title = stringResource(R.string.accounts_remove_named, site.title),
            body = stringResource(R.string.accounts_forgets_sign_in),
            actionLabel = stringResource(R.string.accounts_remove),
            cancelLabel = stringResource(R.string.accounts_keep_it),
            onConfirm = {
                acting = true
                session.removeSite(site)
            },
            onDismiss = { confirmRemove = false },
        )
    }
}

/**
 * Detail-page title block: glyph, title and an optional subtitle, read
 * aloud as one element.
 */
@Composable
private fun DetailHeader(
    glyph: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
) {
    // mergeDescendants with an empty block joins the glyph, title and subtitle into one
    // accessibility node.
    Column(
        Modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        glyph()
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Palette.ink, style = RelayType.title)
            subtitle?.let {
                Text(it, color = Palette.inkMid, style = RelayType.body)
            }
        }
    }
}

/** One rounded surface block on the page background. */
@Composable
private fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill is rounded. The padding comes after, so
    // content is inset inside the surface.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

/**
 * Shows a refusal message across the full width in medium-weight ink, below the page's actions.
 */
@Composable
private fun RefusalLine(text: String) {
    Text(
        text,
        color = Palette.ink,
        style = RelayType.body.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A full-width pill button. `enabled = false` fades the pill but keeps it
 * visible; `loading = true` swaps the label for a spinner in its place.
 */
@Composable
private fun DetailPill(
    tag: String,
    kind: ControlKind,
    label: String,
    style: DetailPillKind,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // Primary inverts the palette, with an ink fill and ground text. Secondary and Plain differ
    // only in fill.
    val background = when (style) {
        DetailPillKind.Primary -> Palette.ink
        DetailPillKind.Secondary -> Palette.surface
        DetailPillKind.Plain -> Palette.ground
    }
    // Only Primary uses ground for its text; the other two styles use ink.
    val foreground = when (style) {
        DetailPillKind.Primary -> Palette.ground
        DetailPillKind.Secondary -> Palette.ink
        DetailPillKind.Plain -> Palette.ink
    }
    // Plain pills are at least 44dp tall, the others 52dp. The disabled state fades the whole pill
    // to 0.4 alpha, and enabled is also passed on to tapClickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (style == DetailPillKind.Plain) 44.dp else 52.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(background)
            .tapClickable(
                id = tag,
                kind = kind,
                style = AppEventTapStyle.Pill,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 20.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label inside the same box, so the pill keeps its minimum height
        // and width while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = foreground,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = label,
                color = foreground,
                style = RelayType.button,
                maxLines = 2,
            )
        }
    }
}

/**
 * Swaps every ASCII hyphen sitting between two letters for a non-breaking
 * hyphen (U+2011), so such a compound never wraps at the hyphen.
 */
fun unbrokenHyphens(text: String): String {
    // Each character maps to exactly one output character, so the result has the input's length.
    val out = StringBuilder(text.length)
    // An empty string skips the loop and returns empty.
    for (i in text.indices) {
        val ch = text[i]
        // A hyphen at either end, or beside a digit, space or symbol, is kept. For example,
        // "e-mail" becomes "e‑mail", while "3-4", "a - b" and "-x" stay unchanged. isLetter
        // accepts any Unicode letter, not only ASCII ones.
        val betweenWords = ch == '-' && i > 0 && i + 1 < text.length &&
            text[i - 1].isLetter() && text[i + 1].isLetter()
        out.append(if (betweenWords) '\u2011' else ch)
    }
    return out.toString()
}
