package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineLookup
import glass.relay.bridge.people.LineRoute
import glass.relay.bridge.people.LineSentence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks the relay line to release the number, then looks the number up again if that worked. */
internal suspend fun companyNumberRelease(
    busy: MutableState<Boolean>,
    app: RelayApplication,
    refused: MutableState<Boolean>,
    sentence: MutableState<LineSentence?>,
    known: MutableState<LineLookup?>,
) {
    // busy is raised before the IO call and lowered once it returns, spanning only the release
    // request.
    busy.value = true
    val answer = withContext(Dispatchers.IO) { app.relayLine.release() }
    busy.value = false
    showAnswer(refused, sentence, answer, LineRoute.RELEASE)
    // Only a successful release triggers a fresh read; on failure known keeps its earlier lookup.
    if (answer.ok) {
        known.value = withContext(Dispatchers.IO) { app.relayLine.read() }
    }
}
