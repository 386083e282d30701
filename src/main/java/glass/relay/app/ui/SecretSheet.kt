/*
 * Shows a modal bottom sheet that collects the values a SecretRequest asks for and answers it
 * through one of two callbacks. Entered values live in a SecretForm that is created per request id
 * and discarded when it leaves composition. Each Field row writes into that form under the field's
 * name. The send button asks the request whether the names filled so far are enough, then passes
 * form.read() to onSend. The approve button answers with an empty map, and onDecline answers with
 * nothing. Pages open through openPage, which hands the URL to LinkPlaces.
 */
package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import glass.relay.app.R
import glass.relay.app.openlink.LinkPlaces
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.conversation.SecretField
import glass.relay.bridge.conversation.SecretRequest
import glass.relay.bridge.conversation.SecretText
import glass.relay.bridge.steer.ControlKind

/**
 * Values a request asks for, in a sheet that cannot be dismissed.
 * Swipe-away and tap-outside both do nothing: the sheet only closes through
 * one of its own buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SecretSheet(
    request: SecretRequest,
    onSend: (Map<String, SecretText>) -> Unit,
    onDecline: () -> Unit,
) {
    // The context is read here during composition because the click lambdas below run outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Keyed on the request: a new request gets a fresh form.
    val form = remember(request.id) { SecretForm() }
    // Discards the entered values when the form leaves composition.
    DisposableEffect(form) { onDispose { form.discard() } }
    // Skips the half-open state and refuses to hide, so the sheet cannot be swiped away.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden },
    )

    // Reports this sheet to telemetry under the fixed name "sheet.secret".
    TrackScreen("sheet.secret")

    // The empty onDismissRequest and the disabled back press close the remaining ways out,
    // alongside the sheet state above. SecureOn sets the window's secure flag, so the entered
    // values are kept out of screenshots and screen recording.
    ModalBottomSheet(
        onDismissRequest = {},
        sheetState = sheetState,
        containerColor = Palette.ground,
        properties = ModalBottomSheetProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            shouldDismissOnBackPress = false,
        ),
    ) {
        // imePadding keeps the fields above the keyboard, and verticalScroll lets a long field
        // list still reach the footnote.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Decline on the left, send on the right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BarButton(
                    stringResource(R.string.feed_not_now),
                    primary = false,
                    enabled = true,
                    tag = "secret.decline",
                    kind = ControlKind.ANSWER,
                    onClick = onDecline,
                )
                // The title is chosen in order, so a request that is both a picture and one-time
                // shows the import title.
                Text(
                    text = when {
                        request.isPicture -> stringResource(R.string.secret_title_import)
                        request.isOneTime -> stringResource(R.string.secret_title_one_time)
                        else -> stringResource(R.string.secret_title_sign_in)
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = Palette.ink,
                    textAlign = TextAlign.Center,
                    style = RelayType.rowTitle,
                )
                // This is recomputed on each recomposition from the names the form reports as
                // filled. Send stays disabled until request.ready accepts them.
                val ready = request.ready(form.filledNames())
                BarButton(
                    stringResource(R.string.secret_send),
                    primary = true,
                    enabled = ready,
                    tag = "secret.send",
                    kind = ControlKind.SEND,
                ) {
                    // The tap is recorded before the values are handed over. The form is not
                    // cleared here; clearing happens only through discard when the sheet leaves
                    // composition.
                    Taps.submitted("secret.values")
                    onSend(form.read())
                }
            }

            // What is asked, why, and from where.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // An empty request title falls back to the import title string.
                Text(
                    text = request.title.ifEmpty { stringResource(R.string.secret_title_import) },
                    color = Palette.ink,
                    style = RelayType.title,
                )
                // The reason and origin rows are left out entirely when their text is empty rather
                // than drawn blank.
                if (request.reason.isNotEmpty()) {
                    Text(request.reason, color = Palette.inkMid, style = RelayType.body)
                }
                if (request.origin.isNotEmpty()) {
                    Text(
                        request.origin,
                        color = Palette.inkDim,
                        style = RelayType.meta.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }

            // Opens the approval page and answers with no values.
            request.approveURL?.let { url ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 52.dp)
                        .clip(CircleShape)
                        .background(Palette.ink)
                        .tapClickable("secret.secret_sheet.card_open_and_approve", ControlKind.ANSWER, role = Role.Button)
                        { openPage(context, url); onSend(emptyMap()) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The text uses the ground colour on an ink background, which inverts the
                    // sheet's usual colours for this one action.
                    Text(
                        stringResource(R.string.card_open_and_approve),
                        color = Palette.ground,
                        style = RelayType.button,
                    )
                }
            }

            // Help text and a link to the page where the value can be made, then one row per field.
            if (request.help.isNotEmpty() || request.makeURL != null) {
                // This block appears only when there is help text, a make link, or both.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    if (request.help.isNotEmpty()) {
                        Text(request.help, color = Palette.inkMid, style = RelayType.body)
                    }
                    request.makeURL?.let { url ->
                        val site = Uri.parse(url).host
                        // This link only opens the page and does not answer the request, unlike
                        // the approve button above.
                        Text(
                            stringResource(R.string.secret_make_it_on, site ?: request.origin),
                            color = Palette.ink,
                            style = RelayType.button,
                            modifier = Modifier.tapClickable("secret.secret_sheet.footnote_link", ControlKind.LEAVE, role = Role.Button)
                            { openPage(context, url) },
                        )
                    }
                }
            }
            // Only index 0 passes first as true. If the first field is a picture or a choice, no
            // text box takes focus on start, because first reaches only SecretBox.
            request.fields.forEachIndexed { index, field ->
                Field(form, field, first = index == 0)
            }

            // The footnote checks link, then one-time, then picture, which is a different order
            // from the title. A request that is both a picture and one-time gets the import title
            // but the one-time footnote.
            Text(
                when {
                    request.isLink -> stringResource(R.string.secret_footnote_link)
                    request.isOneTime -> stringResource(R.string.secret_footnote_once)
                    request.isPicture -> stringResource(R.string.secret_footnote_picture)
                    else -> stringResource(R.string.secret_footnote_kept, request.origin)
                },
                modifier = Modifier.padding(top = 4.dp),
                color = Palette.inkDim,
                style = RelayType.body,
            )
        }
    }
}

/**
 * Draws one field: a label row, then an input picked by the field's kind, then its notes. Every
 * input reads and writes the shared form under field.name.
 */
@Composable
private fun Field(form: SecretForm, field: SecretField, first: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(field.label, color = Palette.inkMid, style = RelayType.rowTitle, modifier = Modifier.weight(1f))
            // The key the value is sent under; not shown for pictures.
            if (!field.isPicture) {
                Text(
                    field.name,
                    color = Palette.inkDim,
                    style = RelayType.time.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
        when {
            // Picture is checked before choice, so a field flagged as both gets a PictureBox.
            field.isPicture -> PictureBox(form, field.name)
            // Options are passed as value to label pairs.
            field.isChoice -> AccountPicker(form, field.name, field.options.map { it.value to it.label }, enabled = true)
            else -> SecretBox(form, field.name, field.masked, "", true, focusOnStart = first)
        }
        // These two notes are independent, so an ephemeral picture field shows both.
        if (field.isEphemeral) BoxNote(stringResource(R.string.card_used_once), Palette.inkDim)
        if (field.isPicture) BoxNote(stringResource(R.string.secret_picture_dropped), Palette.inkDim)
    }
}

/**
 * One of the two buttons in the sheet's top bar; drawn dimmed when disabled.
 */
@Composable
private fun BarButton(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    tag: String,
    kind: ControlKind,
    onClick: () -> Unit,
) {
    val style = if (primary) RelayType.button else RelayType.body
    // A disabled state wins over primary, so a send button that is not ready is drawn in the
    // dimmest ink.
    val ink = when {
        !enabled -> Palette.inkDim
        primary -> Palette.ink
        else -> Palette.inkMid
    }
    Text(
        label,
        color = ink,
        style = style,
        modifier = Modifier
            // At least 44dp tall before the padding below.
            .defaultMinSize(minHeight = 44.dp)
            .tapClickable(tag, kind, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 12.dp),
    )
}

/**
 * Both the approve button and the make link open pages through this one function, which passes the
 * URL straight to LinkPlaces.open.
 */
fun openPage(context: Context, url: String) {
    LinkPlaces.open(context, url)
}
