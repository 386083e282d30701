/*
 * Renders an AddBackRow that shows the deletions' addBack value and calls onOpenDeletions when
 * tapped.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

import glass.relay.bridge.goals.LoopDeletions

internal class DeletionsRow(
    private val deletions: LoopDeletions,
    private val onOpenDeletions: () -> Unit,
) {
    @Composable operator fun invoke() {
        AddBackRow(
            addBack = deletions.addBack,
            onClick = onOpenDeletions,
        )
    }
}
