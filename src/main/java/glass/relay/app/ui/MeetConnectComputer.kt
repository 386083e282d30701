/*
 * Shows the Work chapter's computer offer and, when asked, a full-screen add-computer dialog. It
 * reads the computer list from the application's yourAI state and asks for computers once when it
 * first composes. It passes the model's computer, the known computers, the listed flag, whether a
 * join command exists and the review flag to MeetWorkScreen.computerOffer, which picks what to
 * show. A local adding flag opens the dialog, and the Done button, dismissal and the page's onDone
 * all clear it.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.bridge.computers.JoinCommand
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetWorkScreen
import glass.relay.bridge.steer.ControlKind

/**
 * The Work chapter's computer offer: either a line saying no computer answered
 * with a retry pill, or a pill that opens the add-computer page in a
 * full-screen dialog.
 */
@Composable
internal fun MeetConnectComputer(model: FirstConversationModel) {
    val context = LocalContext.current
    // Remembered, so the application is looked up once while this stays in composition.
    val application = remember { RelayApplication.from(context) }
    val computers by application.yourAI.computers.collectAsState()
    // Remembered without a key, so it is built from the box id seen on first composition. A null
    // result makes the offer builder receive false and keeps the dialog from rendering.
    val joinCommand = remember { JoinCommand.of(application.boxes.boxId) }
    // Whether the signed-in session is a review session.
    val review = RelayApplication.account(context).state.session?.isReview == true
    var adding by remember { mutableStateOf(false) }
    // Keyed on Unit, so the request runs once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { application.yourAI.askComputers() }
    when (val offer = MeetWorkScreen.computerOffer(
        model.computer,
        computers.computers,
        computers.listed,
        joinCommand != null,
        review,
    )) {
        // Nothing to offer.
        MeetWorkScreen.ComputerOffer.None -> Unit
        // No computer answered: say so and offer to ask again.
        is MeetWorkScreen.ComputerOffer.NotAnswering -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(offer.lineKey.notAnsweringResource()),
                style = RelayType.meta,
                color = Palette.inkMid,
                textAlign = TextAlign.Center,
            )
            // Retrying both asks yourAI for computers again and tells the model the Work chapter
            // was asked again.
            MeetPill(
                stringResource(R.string.meet_try_again),
                onClick = {
                    application.yourAI.askComputers()
                    model.askAgain(MeetChapter.WORK)
                },
                id = "meet.work.computer_try_again",
                kind = ControlKind.SET,
            )
        }
        MeetWorkScreen.ComputerOffer.Connect -> Box(
            Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            MeetPill(
                stringResource(R.string.meet_connect_computer),
                onClick = { adding = true },
                id = "meet.work.connect_computer",
                kind = ControlKind.GO,
            )
        }
    }
    if (adding) {
        // With no join command, the return ends this composition's body early, so no dialog is
        // drawn even though adding stays true.
        val command = joinCommand ?: return
        // The computers known when the dialog opened.
        val existing = remember { computers.computers }
        TrackScreen("sheet.meet.add_computer")
        Dialog(
            onDismissRequest = { adding = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Palette.ground)
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Done only clears adding, the same as a dismiss request.
                    TrackedTextButton("meet.work.add_computer.done", ControlKind.GO, onClick = { adding = false }) {
                        Text(stringResource(R.string.ai_connect_done))
                    }
                }
                AddComputerPage(
                    command = command,
                    existing = existing,
                    onDone = { adding = false },
                )
            }
        }
    }
}

/**
 * Maps the offer's line key to a string resource. Only the exact key meet_work_mac_not_answering
 * selects the Mac line, and any other key falls back to the generic computer line.
 */
private fun String.notAnsweringResource(): Int =
    if (this == "meet_work_mac_not_answering") R.string.meet_work_mac_not_answering
    else R.string.meet_work_computer_not_answering
