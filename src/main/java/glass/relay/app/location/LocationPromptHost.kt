package glass.relay.app.location

import android.Manifest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.rememberTrackedLauncher

/**
 * Puts the location question on the phone's screen whenever [PhoneLocator.prompt] asks for it,
 * and tells the locator once the grant screen is shown and once it is answered.
 */
@Composable
fun LocationPromptHost() {
    val context = LocalContext.current
    val locator = remember { RelayApplication.from(context).phoneLocator }
    val wanted by locator.prompt.collectAsState()
    val ask = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestMultiplePermissions()) {
        locator.promptAnswered()
    }
    // promptShown clears the prompt, so each ask launches the grant screen once.
    LaunchedEffect(wanted) {
        if (!wanted) return@LaunchedEffect
        locator.promptShown()
        ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}
