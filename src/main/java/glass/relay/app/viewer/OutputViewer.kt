package glass.relay.app.viewer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import glass.relay.app.telemetry.TrackScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Output viewer: open a finished job's result in place.
 *
 * A process singleton so that it can be opened from anywhere in the app.
 */
object OutputViewer {
    /**
     * Which output is open, and whether it is an older version of it. [seq] is the open:
     * opening the same output twice must still close the first reader, and an equal value
     * is not a change.
     */
    data class Open(val output: String, val version: Int?, val seq: Long)

    private var seq = 0L

    private val _opened = MutableStateFlow<Open?>(null)
    val opened: StateFlow<Open?> = _opened

    fun openOutput(output: String, version: Int? = null) {
        // Every open gets a new seq, so reopening the same output is still a change to the flow.
        seq += 1
        // A version of zero or less is stored as null.
        _opened.value = Open(output, version?.takeIf { it > 0 }, seq)
    }

    fun close() {
        _opened.value = null
    }
}

/** The viewer dialog itself, shown while an output is open. */
@Composable
fun OutputViewerHost() {
    // While nothing is open, no dialog is composed.
    val open = OutputViewer.opened.collectAsState().value ?: return
    TrackScreen("viewer")
    Dialog(
        onDismissRequest = OutputViewer::close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A fresh viewer per open: the same file read twice must not open on the page the
        // last reading ended on.
        key(open.seq) {
            ViewerScreen(open, OutputViewer::close)
        }
    }
}
