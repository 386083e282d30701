/*
 * Shows one call from PeopleSession state as a pushed list: a summary row, the message taken, a
 * play/stop chip and the transcript, each added only when the call has it. CallRecording owns a
 * CallPlayer tied to the composition and draws from its playing, loading and fault flows.
 * CallWordsView loads the words once per call id off the main thread and pairs each line with a
 * speaker name.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.people.CallPlayer
import glass.relay.bridge.people.CallItem
import glass.relay.bridge.people.CallWords
import glass.relay.bridge.people.PeopleSession
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One call from the log: who and what happened, the message taken, the recording to play, and
 * the words said on it. Opening the call marks it seen.
 */
@Composable
internal fun CallScreen(
    id: String,
    state: PeopleSession.State,
    onSeen: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The system back gesture goes to the same onBack as the bar's arrow.
    BackHandler(onBack = onBack)
    // The call is null while the log is not loaded or when the id is not in it.
    val call = state.calls?.call(id)
    // Seen once, when the call is first shown unseen.
    LaunchedEffect(id, call?.seen) { if (call != null && !call.seen) onSeen(id) }

    Column(Modifier.fillMaxSize().background(Palette.ground)) {
        // Without a call the bar has an empty title and nothing is drawn under it.
        PushedBar(call?.let { callTitle(it) } ?: "", onBack)
        if (call == null) return@Column
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "what") {
                Rows {
                    // onClick is null, so the summary row is drawn but does nothing when tapped.
                    PeopleRow(
                        peopleGlyph(call.glyph), callWord(call), peopleWhen(call.startedAt), call.duration,
                        id = "call.what", kind = ControlKind.GO, item = call.id, onClick = null,
                    )
                }
            }
            call.message?.let { message ->
                item(key = "message") {
                    Column(
                        Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(16.dp)).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        message.lines.forEach { Text(it, color = Palette.ink, style = RelayType.body) }
                    }
                }
            }
            // The recording item needs the audio on the box, and the words item needs the
            // transcript flag.
            if (call.audio.onBox) item(key = "recording") { CallRecording(call) }
            if (call.transcript) item(key = "words") { CallWordsView(call) }
        }
    }
}

/** Play or stop the call's recording, fetched from the box once. */
@Composable
private fun CallRecording(call: CallItem) {
    val app = RelayApplication.from(LocalContext.current)
    val scope = rememberCoroutineScope()
    // One player per composition; its work runs in the composition's scope, so that work ends when
    // the screen leaves.
    val player = remember { CallPlayer(app, scope) }
    // Closing on dispose stops the player along with the screen.
    DisposableEffect(player) { onDispose { player.close() } }
    val playing by player.playing.collectAsState()
    val loading by player.loading.collectAsState()
    val fault by player.fault.collectAsState()
    ActionChip(
        if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
        stringResource(if (playing) R.string.call_stop else R.string.call_play),
        "call.recording",
        ControlKind.SET,
        busy = loading,
        item = call.id,
    ) { player.toggle(call.id) }
    // The fault holds a string resource id, read out as a fault line under the chip.
    fault?.let { Said(stringResource(it), fault = true) }
}

/** The words on the call, side by side in time; nothing while they are fetched or when the box has none. */
@Composable
private fun CallWordsView(call: CallItem) {
    val app = RelayApplication.from(LocalContext.current)
    // produceState restarts the load when the call id changes and holds null until the words
    // arrive.
    val words by produceState<CallWords?>(null, call.id) {
        value = withContext(Dispatchers.IO) { loadCallWords(app, call) }
    }
    // Missing words give an empty list, so nothing is drawn.
    val lines = words?.conversation(call).orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        lines.forEach { (who, line) ->
            Text(
                when (who) {
                    // The other party is named by the call's title; the user and Relay use fixed
                    // English words rather than resources.
                    CallWords.Who.THEM -> callTitle(call)
                    CallWords.Who.YOU -> "You"
                    CallWords.Who.RELAY -> "Relay"
                },
                color = Palette.inkMid,
                style = RelayType.meta,
            )
            Text(line.text, color = Palette.ink, style = RelayType.body)
        }
    }
}
