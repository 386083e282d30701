/*
 * Renders confirmation UI in Compose: a modal bottom sheet asking the user to confirm an action,
 * and a compact glyph-plus-word state indicator. ConfirmSheet keeps a sheet state and a coroutine
 * scope, and both of its buttons go through one local dismiss lambda that animates the sheet away
 * before calling onDismiss. StatePill chooses a glyph or spinner from a StateKind and pairs it
 * with the word.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.steer.ControlKind

import kotlinx.coroutines.launch

/**
 * Confirm-before-send bottom sheet built on M3 ModalBottomSheet.
 */
@Composable
fun ConfirmSheet(
    sheetTag: String,
    confirmTag: String,
    confirmKind: ControlKind,
    cancelTag: String,
    glyph: ImageVector,
    title: String,
    body: String,
    actionLabel: String,
    cancelLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This scope runs hide(), a suspend call a click handler cannot make. If the scope is
    // cancelled, invokeOnCompletion still fires, so onDismiss is reported even when the animation
    // is cut short.
    val scope = rememberCoroutineScope()
    // Hide the sheet first, then report the dismissal.
    val dismiss: () -> Unit = {
        scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() }
    }
    TrackScreen(sheetTag)

    // Swipe, scrim and back requests go straight to onDismiss. Only the buttons below call the
    // dismiss lambda.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Palette.raised,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, top = 32.dp, bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The glyph is decorative, and the title carries its meaning.
            Icon(
                glyph,
                contentDescription = null,
                Modifier.size(56.dp),
                tint = Palette.ink,
            )
            // The heading semantics let screen readers jump here. Long titles are cut after three
            // lines.
            Text(
                title,
                color = Palette.ink,
                style = RelayType.title.copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
                maxLines = 3,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                body,
                color = Palette.inkMid,
                style = RelayType.body,
                textAlign = TextAlign.Center,
            )
            Column(
                Modifier.padding(top = 8.dp),
            ) {
                // busy is fixed to false. onConfirm runs before hiding starts, so on confirm the
                // caller receives onConfirm and then onDismiss.
                SheetPill(actionLabel, busy = false, confirmTag, confirmKind, onClick = {
                    onConfirm()
                    dismiss()
                })
                // Cancel always uses ControlKind.GO, whatever confirmKind is.
                SheetQuiet(cancelLabel, cancelTag, ControlKind.GO, onClick = dismiss)
            }
        }
    }
}

/**
 * Platform state as dense glyph + word. Glyph and word ship together: never a
 * lit dot alone. Screen readers hear one utterance — the glyph has no content
 * description and the row merges into the word.
 */
@Composable
fun StatePill(kind: StateKind, word: String) {
    Row(
        Modifier.semantics(mergeDescendants = true) { contentDescription = word },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (kind) {
            StateKind.On -> Icon(Glyph.done, null, Modifier.size(16.dp), tint = Palette.inkMid)
            // Working draws a 14 dp spinner with a 2 dp stroke in place of a 16 dp icon.
            StateKind.Working -> CircularProgressIndicator(
                Modifier.size(14.dp),
                strokeWidth = 2.dp,
                color = Palette.inkMid,
            )
            StateKind.Off -> Icon(Glyph.off, null, Modifier.size(16.dp), tint = Palette.inkDim)
        }
        // For Off, the glyph is dimmed with inkDim while the word uses full ink. On and Working
        // keep the word at inkMid.
        Text(word, color = if (kind == StateKind.Off) Palette.ink else Palette.inkMid, maxLines = 1, style = RelayType.meta)
    }
}
