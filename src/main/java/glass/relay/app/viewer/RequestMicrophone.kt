package glass.relay.app.viewer

import androidx.compose.runtime.MutableState
import glass.relay.app.telemetry.TrackedLauncher
import kotlinx.coroutines.CompletableDeferred

/** Asks for the microphone and returns whether it may be used. */
private suspend fun awaitMicrophone(
    dictation: HeldDictation,
    launcher: TrackedLauncher<String>,
    state: MutableState<CompletableDeferred<Boolean>?>,
): Boolean = askMicrophone(dictation, launcher, state)
