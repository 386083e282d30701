/*
 * Places a call to one person and reports the outcome through shared Compose states: busy while
 * the call runs, then fault and a readable sentence.
 */
package glass.relay.app.ui

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import glass.relay.app.RelayApplication
import glass.relay.bridge.people.LineRoute
import glass.relay.bridge.people.PersonCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CallPersonAction(
    private val busy: MutableState<Boolean>,
    private val app: RelayApplication,
    private val to: String,
    private val card: PersonCard,
    private val fault: MutableState<Boolean>,
    private val res: Resources,
    private val sentence: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        busy.value = true
        // The call runs on the IO dispatcher so it does not block the caller's thread.
        val result = withContext(Dispatchers.IO) { app.relayLine.call(to, card.name) }
        busy.value = false
        fault.value = !result.ok
        val line = result.sentence(LineRoute.CALL)
        // A null route sentence clears any earlier message.
        sentence.value = line?.let { res.getString(it.lineSentence()) }
    }
}
