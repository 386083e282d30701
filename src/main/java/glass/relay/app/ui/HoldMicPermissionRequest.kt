package glass.relay.app.ui

import androidx.compose.runtime.MutableState

import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.app.viewer.HeldDictation

import kotlinx.coroutines.CompletableDeferred

/**
 * Ask for the microphone permission through [askMicrophone], passing the held
 * dictation, its [TrackedLauncher] and the pending permission state.
 */
private suspend fun holdMicPermissionRequest(
    dictation: HeldDictation,
    launcher: TrackedLauncher<String>,
    state: MutableState<CompletableDeferred<Boolean>?>,
): Boolean = askMicrophone(dictation, launcher) { state.value = it }
