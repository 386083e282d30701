/*
 * Lazy-list item that draws a CopyRow for one card and wires its copy and cancel actions to the
 * app's imports.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.app.RelayApplication
import glass.relay.bridge.day.GlassesCopyCard

internal class DayCopyItem(private val card: GlassesCopyCard, private val app: RelayApplication?) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(p1: LazyItemScope) {
        // Both lambdas are remembered per app, and if the app or its imports is null, they do
        // nothing.
        CopyRow(card, onCopy = remember<() -> Unit>(app) { { app?.imports?.start() } }, onCancel = remember<() -> Unit>(app) { { app?.imports?.cancel() } })
    }
}
