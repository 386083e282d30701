package glass.relay.app.viewer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** The document goes when the screen leaves. */
internal class PdfDisposer(private val docState: State<PdfDoc?>) : DisposableEffectResult {
    override fun dispose() {
        // Null if no document opened, and then nothing is closed.
        docState.value?.close()
    }
}
