/*
 * Lazy-list entry with a consent control that stops scanning by writing false into the shared
 * scanning flag.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

class ScanCameraItem(val scanning: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // remember keeps the same click lambda across recompositions instead of creating a new one
        // each time.
        Action(stringResource(R.string.fitness_new_scan), "fitness.scan_camera",
            ControlKind.CONSENT, remember { { scanning.value = false } })
    }
}
