/*
 * Draws two modal bottom sheets that start account errands on the app's shared session, along with
 * the pill button, quiet button and plain text field they use. Each sheet collects the session's
 * errand flow and raises an asked flag only when its own button is pressed. It then counts the
 * errand as its own only when the errand's act matches. Waiting turns the pill into a spinner,
 * Refused shows the sender's words and relabels the pill, and Done closes the sheet through a
 * LaunchedEffect. The connect sheet calls session.connectApp, and the website sheet reads its
 * password once from a SecretForm and passes it to session.saveWebsite.
 */
package glass.relay.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.accounts.AccountsErrand
import glass.relay.bridge.accounts.WebsiteSignIn
import glass.relay.bridge.steer.ControlKind

/**
 * The connect step, in a sheet: the app's glyph and name, what it does (when known), the muted
 * custody line and the one button. A refusal lands where the button was, in the sender's own words.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppConnectSheet(
    name: String,
    toolkit: String,
    title: String,
    about: String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered with no key, so the same session object is kept across recompositions.
    val session = remember { RelayApplication.from(context).yourAI }
    val errand by session.errand.collectAsStateWithLifecycle()
    // Keyed on toolkit, so a different toolkit starts unasked. It is kept as a state holder, not
    // only a delegated var, so the holder itself can be handed to AppConnectDispose.
    val askedState = remember(toolkit) { mutableStateOf(false) }
    var asked by askedState
    // This sheet acts only on its own asking, so another errand never spins here nor closes it.
    val own = if (asked) errand?.takeIf { it.act == AccountsErrand.Act.AppConnect(toolkit) } else null
    // Before any press own is null, and null never equals Waiting, so no spinner shows for an
    // errand this sheet did not start.
    val working = own?.state == AccountsErrand.State.Waiting
    // Non-null only when this sheet's errand is Refused; Waiting, Done or no errand leave it null,
    // which keeps the default button label.
    val refusedWith = (own?.state as? AccountsErrand.State.Refused)?.said
    // Keyed on the state, so it reruns on each change of this sheet's errand state and calls
    // onClose when that state becomes Done.
    LaunchedEffect(own?.state) { if (own?.state == AccountsErrand.State.Done) onClose() }
    // Keyed on toolkit: leaving composition, or switching toolkit, disposes the effect; its result
    // comes from AppConnectDispose with the session, toolkit and asked holder.
    DisposableEffect(toolkit) {
        AppConnectDispose(session, toolkit, askedState)
    }
    // Skipping the partial state makes the sheet open straight to full expansion.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    TrackScreen(name)
    // A swipe, scrim tap or back press calls onClose directly; the errand is neither touched nor
    // awaited.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = Palette.raised) {
        // The 200 ms size animation smooths the height change when a refusal line appears or goes
        // away.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 32.dp, bottom = 16.dp)
                .navigationBarsPadding()
                .animateContentSize(tween(200)),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same glyph helper, drawn at 56 dp in its emphasized form.
            ConnectorGlyph(toolkit, title, 56.dp, emphasized = true)
            Text(
                stringResource(R.string.accounts_connect_named, title),
                style = RelayType.title.copy(fontWeight = FontWeight.SemiBold),
                color = Palette.ink,
                // The title is the sheet's heading for a screen reader.
                modifier = Modifier.semantics { heading() },
                textAlign = TextAlign.Center,
                maxLines = 3,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // What the app does, in the toolkit's plain words — hidden when absent or blank.
                about?.takeIf { it.isNotBlank() }?.let { plain ->
                    Text(
                        unbrokenHyphens(plain),
                        style = RelayType.body,
                        color = Palette.ink,
                        textAlign = TextAlign.Center,
                    )
                }
                // The custody line, muted.
                Text(
                    unbrokenHyphens(stringResource(R.string.accounts_composio_custody)),
                    style = RelayType.body,
                    color = Palette.inkMid,
                    textAlign = TextAlign.Center,
                )
                // A refusal, in the sender's own words; the press below simply asks again.
                refusedWith?.let {
                    // refusedWith is the Refused state's said value; calling said() on it gives
                    // the text shown.
                    Text(
                        it.said(),
                        style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                        color = Palette.ink,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Once refusedWith is set the label turns to the try-again string; while working
                // the pill shows a spinner and ignores taps.
                SheetPill(
                    word = stringResource(if (refusedWith != null) R.string.connect_try_again else R.string.accounts_connect),
                    busy = working,
                    id = "connectors.app.connect",
                    kind = ControlKind.ACCOUNT,
                ) {
                    // asked goes true before the call, so the errand it starts already passes this
                    // sheet's own-errand check when the flow emits it.
                    asked = true
                    session.connectApp(toolkit)
                }
            }
            // Closes without calling the session, so nothing is cancelled or sent from here.
            SheetQuiet(
                word = stringResource(R.string.accounts_not_now),
                id = "connectors.app.not_now",
                kind = ControlKind.GO,
                onClick = onClose,
            )
        }
    }
}

/** The secret form's key for the password. */
private const val WEBSITE_PASSWORD = "password"

/**
 * Adding a website sign-in, or changing the password of a fixed site: site and username as plain
 * fields, the password as the one secret field. The sheet is secure-flagged
 * ([ModalBottomSheetProperties]) and closes when its own save lands Done; a refusal stays here, in
 * the sender's own words.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebsiteSheet(
    name: String,
    start: WebsiteSignIn,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Same session lookup as the connect sheet, remembered once.
    val session = remember { RelayApplication.from(context).yourAI }
    val result by session.errand.collectAsStateWithLifecycle()
    // Not keyed, so asked lasts for the sheet's whole life; the holder is passed to
    // WebsiteDispose.
    val askedState = remember { mutableStateOf(false) }
    var asked by askedState
    // The sign-in fields; a fixed site (from the payload) renders read-only.
    var website by remember { mutableStateOf(start.site) }
    var username by remember { mutableStateOf(start.username) }
    // The password lives in this remembered form under the WEBSITE_PASSWORD key, not in a plain
    // String state.
    val password = remember { SecretForm() }
    // Wiped on leaving composition, however the sheet goes.
    DisposableEffect(password) { WebsiteDispose(password, session, askedState) }
    // Only this sheet's own errand counts.
    val dispatch = if (asked) result?.takeIf { it.act is AccountsErrand.Act.SiteAdd } else null
    val working = dispatch?.state == AccountsErrand.State.Waiting
    val refusedWith = (dispatch?.state as? AccountsErrand.State.Refused)?.said
    // Close when this sheet's own errand lands Done.
    LaunchedEffect(dispatch?.state) {
        // Done is the only state that closes; a refusal keeps the sheet open with its fields
        // filled.
        if (dispatch?.state == AccountsErrand.State.Done) {
            // A confirming tap on the way out; HapticFeedbackConstants.CONFIRM is an API-30 constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Below API 30 the haptic is skipped, but the sheet still closes.
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
            onClose()
        }
    }
    // Opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    TrackScreen(name)
    // A full-height sheet, secure-flagged since a password is typed here.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Palette.ground,
        properties = ModalBottomSheetProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        // Read here, outside the semantics block, because stringResource is composable and cannot
        // be called inside that lambda.
        val closeDescription = stringResource(R.string.accounts_close)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .navigationBarsPadding(),
        ) {
            // Top bar: the title and the close mark.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp),
            ) {
                // The 88 dp side padding keeps the centered one-line title clear of the 44 dp
                // close mark at the end.
                Text(
                    stringResource(if (start.siteIsFixed) R.string.accounts_change_password else R.string.accounts_add_website),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 88.dp)
                        .semantics { heading() },
                    style = RelayType.rowTitle,
                    color = Palette.ink,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // A 44 dp round tap target that closes the sheet like a dismiss, with its label
                // set for screen readers.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(44.dp)
                        .clip(CircleShape)
                        .tapClickable("connectors.website.close", ControlKind.GO, role = Role.Button, onClick = onClose)
                        .semantics { contentDescription = closeDescription },
                    contentAlignment = Alignment.Center,
                ) {
                    // The close mark, tinted ink.
                    Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.ink)
                }
            }
            // Scrolls, so the fields and the save pill stay reachable when the keyboard takes
            // room.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 24.dp)
                    .animateContentSize(tween(200)),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A fixed site is shown read-only; a free-standing add keeps it editable.
                val sitePresent = start.siteIsFixed || start.site.isNotEmpty()
                // A fixed site is drawn as muted text in the field's shape, so it can't be edited;
                // website keeps start.site.
                if (start.siteIsFixed) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(CircleShape)
                            .background(Palette.surface)
                            .padding(horizontal = 20.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(start.site, style = RelayType.body, color = Palette.inkMid, maxLines = 1)
                    }
                } else {
                    // Takes the first focus only when no site was given. Example: not fixed with
                    // an empty start.site gives sitePresent false, so this field is pulled.
                    PlainField(
                        website,
                        { website = it },
                        stringResource(R.string.accounts_website),
                        KeyboardType.Uri,
                        enabled = !working,
                        focus = true,
                        pull = !sitePresent,
                    )
                }
                // Pulled when a site is already present. Example: a non-empty start.site, not
                // fixed, puts focus straight on the username.
                PlainField(
                    username,
                    { username = it },
                    stringResource(R.string.accounts_email_or_username),
                    KeyboardType.Email,
                    enabled = !working,
                    focus = true,
                    pull = sitePresent,
                )
                // focusOnStart is false, so the password field never takes the first focus from
                // the plain field picked above.
                SecretBox(
                    password,
                    WEBSITE_PASSWORD,
                    numeric = false,
                    hint = stringResource(R.string.accounts_password),
                    enabled = !working,
                    focusOnStart = false,
                )
                // The disclosure for the host the site resolves to; a site with no host shows none.
                WebsiteSignIn.host(website)?.let { host ->
                    Text(
                        WebsiteSignIn.disclosure(host).said(),
                        style = RelayType.meta,
                        color = Palette.inkMid,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    )
                }
                // The refusal sits under the fields; editing and pressing save again starts a new
                // errand.
                refusedWith?.let {
                    Text(
                        it.said(),
                        style = RelayType.body,
                        color = Palette.ink,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
                // Save is enabled only when all three hold. Example: an empty website gives host
                // null, so the pill stays disabled even with a username and password.
                val filled = WebsiteSignIn.host(website) != null && username.isNotBlank() && password.filledNames().contains(WEBSITE_PASSWORD)
                // The Box keeps the pill's top padding apart from the 12 dp spacing between
                // fields.
                Box(modifier = Modifier.padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
                    SheetPill(
                        word = stringResource(if (refusedWith == null) R.string.accounts_save else R.string.connect_try_again),
                        busy = working,
                        id = "connectors.website.save",
                        kind = ControlKind.ACCOUNT,
                        enabled = filled,
                    ) {
                        // One read: the same SecretText goes to the save; absent, nothing is sent.
                        val secret = password.read()[WEBSITE_PASSWORD] ?: return@SheetPill
                        // Set only after a successful read, so an early return leaves the sheet
                        // unasked and no errand is matched to it.
                        asked = true
                        // The site and username go as typed, without trimming.
                        session.saveWebsite(website, username, secret)
                    }
                }
            }
        }
    }
}

/**
 * A full-width round pill of at least 52 dp with an ink fill and ground-colored content, used as
 * each sheet's main action.
 */
@Composable
fun SheetPill(
    word: String,
    busy: Boolean,
    id: String,
    kind: ControlKind,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Taps get through only when enabled and not busy; a busy pill keeps its full fill but can't
    // be pressed again.
    val action = enabled && !busy
    // Solid ink while enabled or busy; a disabled pill fades the fill.
    val fill = if (!enabled && !busy) Palette.ink.copy(alpha = 0.4f) else Palette.ink
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(fill)
            .tapClickable(id, kind, enabled = action, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While busy a 20 dp spinner stands in for the word.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Palette.ground, strokeWidth = 2.dp)
        } else {
            Text(word, style = RelayType.button, color = Palette.ground)
        }
    }
}

/**
 * A text-only round button with no fill, at least 44 dp tall, used for a secondary action.
 */
@Composable
fun SheetQuiet(
    word: String,
    id: String,
    kind: ControlKind,
    onClick: () -> Unit,
) {
    // Unlike SheetPill, it has no enabled or busy input, so it always takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .tapClickable(id, kind, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(word, style = RelayType.button, color = Palette.ink)
    }
}

/**
 * A plain one-line field in a round box, its hint shown while empty. [pull] takes the focus when
 * the field first shows; [focus] lets the keyboard's Next move on to the field below.
 */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType,
    enabled: Boolean = true,
    focus: Boolean = false,
    pull: Boolean = false,
) {
    // Remembered, so the focus effect and the focusRequester modifier use the same requester.
    val requester = remember { FocusRequester() }
    val manager = LocalFocusManager.current
    // Runs when pull becomes true; runCatching swallows any exception from requestFocus, so a
    // failed focus request leaves the field unfocused instead of crashing.
    LaunchedEffect(pull) { if (pull) runCatching { requester.requestFocus() } }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(Palette.surface)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint is drawn under the text field in the same Box and only while the value is
        // empty, so typing hides it.
        if (value.isEmpty()) Text(hint, style = RelayType.body, color = Palette.inkDim, maxLines = 1)
        // The hint doubles as the content description, so a screen reader still names the field
        // once the hint text is gone.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .semantics { contentDescription = hint },
            enabled = enabled,
            textStyle = RelayType.body.copy(color = Palette.ink),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = if (focus) ImeAction.Next else ImeAction.Done),
            keyboardActions = KeyboardActions(onNext = { manager.moveFocus(FocusDirection.Down) }),
            cursorBrush = SolidColor(Palette.ink),
        )
    }
}
