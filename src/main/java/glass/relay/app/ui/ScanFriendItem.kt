/*
 * Counterpart of ScanCameraItem: a consent control that starts scanning by writing true into the
 * shared scanning flag.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

class ScanFriendItem(val scanning: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        // Its control id differs from the camera entry, and its lambda is likewise remembered
        // without keys.
        Action(stringResource(R.string.fitness_scan_friend), "fitness.scan.friend",
            ControlKind.CONSENT, remember { { scanning.value = true } })
    }
}
