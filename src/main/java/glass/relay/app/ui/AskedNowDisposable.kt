/*
 * On disposal, reads all three States as they are then, and calls the check-in or reveal callback
 * for each non-null slot of the pair.
 */
package glass.relay.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class AskedNowDisposable(
    private val askedNow: State<Pair<(() -> Unit)?, (() -> Unit)?>>,
    private val tookCheckIn: State<() -> Unit>,
    private val tookReveal: State<() -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        if (askedNow.value.first != null) tookCheckIn.value()
        if (askedNow.value.second != null) tookReveal.value()
    }
}
