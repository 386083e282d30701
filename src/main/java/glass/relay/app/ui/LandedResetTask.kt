package glass.relay.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Clears the landed flag after a short hold.
 */
private class LandedResetTask(
    private val landed: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The flag stays set for 1040 ms; if the coroutine is cancelled first, it stays true.
        delay(1040)
        landed.value = false
    }
}
