package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.ui.AppView
import glass.relay.bridge.ui.DrawnView
import glass.relay.bridge.wake.AgentName

/**
 * Modal sheet that shows an agent's drawn view. The sheet can only be
 * dismissed when the view is dismissable; in that case it also gets a drag
 * handle and a "Done" button, all of which answer with no option.
 */
@Composable
fun DrawnSheet(drawn: DrawnView, agentName: String?, onAnswer: (AppView.Option?, String) -> Unit) {
    // Read once per composition and shared by the swipe veto, drag handle, back press, scrim and
    // Done button, so every close path agrees on whether the sheet can close.
    val dismissable = drawn.isDismissable
    // Vetoes any transition to Hidden unless the view is dismissable, so a
    // swipe or fling cannot close a holding sheet.
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { dismissable || it != SheetValue.Hidden },
    )
    TrackScreen("sheet.drawn")
    ModalBottomSheet(
        // Tapping the scrim only answers when the sheet may be dismissed.
        onDismissRequest = { if (dismissable) onAnswer(null, "") },
        sheetState = state,
        containerColor = Palette.ground,
        dragHandle = if (dismissable) {
            { Box(Modifier.padding(vertical = 12.dp).size(width = 32.dp, height = 3.dp).clip(CircleShape).background(Palette.line)) }
        } else null,
        // Back press dismisses only when the view is dismissable.
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = dismissable),
    ) {
        val view = drawn.view
        // Padding comes after verticalScroll, so it sits inside the scrolled content;
        // navigationBarsPadding keeps the last item clear of the navigation bar.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(AgentName.display(agentName), color = Palette.ink, style = RelayType.title)
                // The subtitle follows whether the view asks, not whether it is dismissable.
                Text(
                    stringResource(if (drawn.asks) R.string.drawn_waiting else R.string.drawn_look),
                    color = Palette.inkMid,
                    style = RelayType.meta,
                )
            }
            // Options picked inside the view pass their note through unchanged; only Done, the
            // scrim and back press answer with no option and an empty note.
            AppViewRenderer(view) { option, note -> onAnswer(option, note) }
            // When the view holds, no Done button is drawn, so the renderer's own options are the
            // only way to answer.
            if (dismissable) {
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(CircleShape).background(Palette.ink)
                        .tapClickable("drawn.done", ControlKind.ANSWER, role = Role.Button) { onAnswer(null, "") },
                    contentAlignment = Alignment.Center,
                ) {
                    // Colours are swapped from the body text to stand out on the ink button.
                    Text(
                        stringResource(R.string.drawn_done),
                        color = Palette.ground,
                        textAlign = TextAlign.Center,
                        style = RelayType.headline,
                    )
                }
            }
        }
    }
}
