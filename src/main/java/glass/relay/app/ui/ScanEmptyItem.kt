/*
 * Lazy-list placeholder for when no scan exists; the scan kind picks its icon and message.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessibilityNew
import androidx.compose.material.icons.outlined.Face
import androidx.compose.runtime.Composable
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessScan

class ScanEmptyItem(val kind: FitnessScan.Kind) {
    @Composable
    fun LazyItemScope.Content() {
        // Body gets AccessibilityNew and the no-body-scan text; every other kind, not just Face,
        // falls through to the face icon and the no-face-scan text.
        EmptyState(
            if (kind == FitnessScan.Kind.Body) Icons.Outlined.AccessibilityNew
            else Icons.Outlined.Face,
            if (kind == FitnessScan.Kind.Body) R.string.empty_fitness_no_body_scan
            else R.string.empty_fitness_no_face_scan)
    }
}
