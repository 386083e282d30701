package glass.relay.app.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Passes a notice message on to the viewer screen's say handler. */
internal class SayNotice(
    private val scope: CoroutineScope,
    private val notice: MutableState<String?>,
    private val noticeSeq: MutableIntState,
) : (String) -> Unit {
    /**
     * Lets the screen's say logic go where a plain (String) -> Unit is expected.
     */
    override fun invoke(message: String) {
        say(scope, notice, noticeSeq, message)
    }
}
