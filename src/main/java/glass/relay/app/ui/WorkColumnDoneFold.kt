package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlin.Unit

/** Fold over the done rows; tapping it toggles whether they are shown. */
internal class WorkColumnDoneFold(
    private val count: Int,
    private val doneOpen: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Tapping flips the shared state, so every reader of doneOpen sees the fold open or close.
        DoneFold(count, doneOpen.value) { doneOpen.value = !doneOpen.value }
    }
}
