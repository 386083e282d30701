/*
 * Shows a bug-report draft in a full-height modal bottom sheet with a preview image, an
 * explanatory line, a log switch and two send buttons. The draft's blank flag picks the strings
 * for both the preview label and the line below it. The switch keeps its value in local state.
 * Each button's lambda reads that value when tapped and passes it as the boolean argument to its
 * own callback. Dismissing the sheet calls onClose. Nothing here hides the sheet after a send.
 */
package glass.relay.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.BugReportPicture
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.steer.ControlKind

/**
 * The bug-report picture sheet.
 *
 * Shows the preview of the picture (or its blank variant) and lets the user send the
 * report either with the picture or without it, and with the app log when its switch is on.
 */
@Composable
fun BugReportSheet(
    draft: BugReportPicture.Draft,
    onSendWith: (alsoCollectServer: Boolean) -> Unit,
    onSendWithout: (alsoCollectServer: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    TrackScreen("sheet.settings.bug_report")
    // Set by the switch below and passed through to whichever send callback runs.
    var alsoLog by remember { mutableStateOf(false) }
    // With skipPartiallyExpanded set, the sheet opens straight to full height instead of stopping
    // halfway, so the preview and both buttons are visible without dragging.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // A swipe down or a tap on the scrim calls onClose, but the sheet stays on screen as long as
    // the caller keeps composing this function.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Palette.raised,
    ) {
        // Vertical scrolling keeps the buttons reachable on short screens, where the preview alone
        // can take up to 360dp. The navigation-bar padding sits under the 24dp bottom padding, so
        // the last button clears the system bar.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp)
                    .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.telemetry_picture_title),
                color = Palette.ink,
                style = RelayType.title,
            )

            // Fit-scaled with a height cap so a large frame never dominates the sheet.
            val previewLabel = stringResource(
                if (draft.blank) R.string.telemetry_picture_blank_label
                else R.string.telemetry_picture_label,
            )
            // Because the conversion is keyed on the draft, a recomposition from flipping the
            // switch reuses the same bitmap, and it is rebuilt only when an unequal draft arrives.
            val bitmap = remember(draft) { draft.preview.asImageBitmap() }
            // The image's own description is null and the label is set through semantics, so
            // screen readers hear the text that matches the blank flag.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .semantics { contentDescription = previewLabel },
                contentScale = ContentScale.Fit,
            )

            Text(
                text =
                    stringResource(
                        if (draft.blank) R.string.telemetry_picture_blank_line
                        else R.string.telemetry_picture_line,
                    ),
                color = Palette.inkMid,
                style = RelayType.body,
            )

            // This onChange is the only writer of alsoLog. The value starts false whenever the
            // sheet enters composition again, because plain remember does not survive leaving
            // composition.
            ToggleRow(
                Glyph.appActivity,
                stringResource(R.string.telemetry_also_log),
                alsoLog,
                "bug_report.also_log",
                ControlKind.CONSENT,
                onChange = { alsoLog = it },
            )
            // The lambda reads alsoLog when the button is clicked, not when it is composed, so the
            // send uses the switch's current value.
            PillButton(
                stringResource(R.string.telemetry_send_with_picture),
                true,
                true,
                { onSendWith(alsoLog) },
                "bug_report.send_with",
                ControlKind.SEND,
            )
            // This button sends the same flag as the one above, but through onSendWithout.
            PillButton(
                stringResource(R.string.telemetry_send_without),
                false,
                true,
                { onSendWithout(alsoLog) },
                "bug_report.send_without",
                ControlKind.SEND,
            )
        }
    }
}
