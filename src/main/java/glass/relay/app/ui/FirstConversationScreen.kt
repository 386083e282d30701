/*
 * Shows the first-conversation cover, but only while FirstConversationLauncher holds a pending
 * meet request; otherwise it draws nothing. On first composition it may open a relaunch request
 * itself, recording whether microphone permission is held. Once a request is pending, the model
 * receives it, the conversation hub and the model's foreground flag follow the lifecycle, and
 * system back goes to the model. The model's consent flag then picks between the consent prompt
 * and the conversation screen.
 */
package glass.relay.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationLauncher
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.meet.MeetOrigin
import glass.relay.app.meet.MeetRequest
import glass.relay.app.telemetry.TrackScreen
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.meet.MeetFacts

private const val CAPTION_LINE_SPACING = 5f
private const val CAPTION_SIZE = 22f
private const val FACE = 84
private const val SHORT_FACE = 64
private const val SHORT_SCREEN = 700
private const val STAGE_EVERY_MS = 1000L
private const val STAGE_HEIGHT = 236
private val PREVIEW_FACTS = MeetFacts(GlassesModel.AiGlasses, "macbook")

@Composable
fun FirstConversationHost() {
    val context = LocalContext.current
    // remember keeps one model for the life of this composition rather than building one on each
    // recomposition.
    val model = remember { FirstConversationModel.of(context) }
    val request by FirstConversationLauncher.request.collectAsState()

    // Keyed on Unit, so this runs once on entry, and only opens a request when launchCovers() is
    // true; micGranted reflects permission at that moment.
    LaunchedEffect(Unit) {
        if (model.launchCovers()) {
            val micGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            FirstConversationLauncher.open(MeetRequest(MeetOrigin.Relaunch, micGranted, model.computer))
        }
    }

    // With no request, nothing below is composed, so no tracking, hub start or back handling
    // happens.
    val pending = request ?: return
    TrackScreen("cover.meeting")

    // Keeps the conversation hub running while this host is shown and the app is in the foreground.
    val hub = remember { RelayApplication.from(context).conversation }
    // Keyed on the request, so the model is reopened only when a different request arrives.
    LaunchedEffect(pending) { model.open(pending) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // Starts the hub when the effect enters; the observer then stops it on ON_STOP and
        // restarts it on ON_START, keeping the model's foreground flag in step.
        hub.start()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> { hub.start(); model.inFront(true) }
                Lifecycle.Event.ON_STOP -> { hub.stop(); model.inFront(false) }
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Detaches the observer when the host leaves composition or the lifecycle owner changes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    BackHandler { model.systemBack() }

    val asksConsent by model.asksConsent.collectAsState()
    if (asksConsent) {
        // The consent prompt fills the screen, kept inside the system bars.
        Box(
            Modifier.fillMaxSize().background(Palette.ground).systemBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) { ConsentScreen(ConsentOrigin.Talk, model::consented, model::declinedConsent) }
        // Returning here keeps the conversation screen from being drawn beneath the consent
        // prompt.
        return
    }

    FirstConversationScreen(model)
}
