package glass.relay.app.ui

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import glass.relay.app.telemetry.rememberTrackedLauncher

/**
 * Hands a capture URI to the system camera through a replaceable [start].
 */
class SystemCamera {
    /**
     * Defaults to a no-op, so launch does nothing until start is assigned.
     */
    internal var start: (Uri) -> Unit = {}
    fun launch(uri: Uri) = start(uri)
}

/** The system camera behind a tracked launcher, reported as [screen]; [onResult] hears whether a shot was taken. */
@Composable
fun rememberSystemCamera(screen: String, onResult: (Boolean) -> Unit): SystemCamera {
    val launcher = rememberTrackedLauncher(screen, ActivityResultContracts.TakePicture(), onResult)
    return remember(launcher) { SystemCamera().apply { start = { uri -> launcher.launch(uri) } } }
}
