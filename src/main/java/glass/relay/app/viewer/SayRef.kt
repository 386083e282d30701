package glass.relay.app.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * A `(String) -> Unit` that shows the given text as a notice through [say].
 */
class SayRef(
    private val scope: CoroutineScope,
    private val notice: MutableState<String?>,
    private val noticeSeq: MutableIntState,
) : (String) -> Unit {

    /**
     * Each call forwards to say with the same scope, notice and counter given at construction.
     */
    override fun invoke(text: String) {
        say(scope, notice, noticeSeq, text)
    }
}
