package glass.relay.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import glass.relay.app.ui.ConnectGlassesStage
import glass.relay.app.ui.PlatformTruth
import glass.relay.app.voice.GlassesFinder
import glass.relay.app.voice.rememberHeardGlasses
import glass.relay.bridge.glasses.GlassesNearby

/**
 * The glasses step's finding part: keeps a [GlassesFinder] running while the screen is started,
 * shows what it finds, or failing that the glasses heard nearby, in [ConnectGlassesStage], and
 * hands the chosen glasses to [onPair] by name and address. [onNotNow] goes on without glasses;
 * [showNotNow] offers it.
 */
@Composable
fun ConnectGlassesBeat(onPair: (String, String?) -> Unit, onNotNow: () -> Unit, showNotNow: Boolean = true) {
    val context = LocalContext.current
    val finder = remember { GlassesFinder(context) }
    val found by finder.found.collectAsState()
    val headsets by finder.headsets.collectAsState()
    val bonded by finder.bonded.collectAsState()
    val connected by finder.connected.collectAsState()
    // Read again on resume, so Bluetooth allowed in Android's settings is noticed on return.
    var needsPermission by remember { mutableStateOf(finder.needsPermission) }
    // Glasses advertising nearby are scanned for, as on the Glasses page, while the finder may run
    // and knows of none.
    val heard = rememberHeardGlasses(!needsPermission && found.isEmpty())
    val offered = remember(headsets, heard, bonded, connected) { GlassesNearby.offered(headsets, heard, bonded, connected) }
    // Without Bluetooth nothing can be found: the stage asks to wake the glasses and turn it on.
    fun bluetoothOff() = PlatformTruth.ready(context).none { it.id == PlatformTruth.RF_BLUETOOTH }
    var off by remember { mutableStateOf(bluetoothOff()) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, finder) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> finder.start()
                Lifecycle.Event.ON_RESUME -> {
                    off = bluetoothOff()
                    needsPermission = finder.needsPermission
                }
                Lifecycle.Event.ON_STOP -> finder.stop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        ConnectGlassesBeatEffect(owner, observer, finder)
    }
    val lookAgain: () -> Unit = {
        off = bluetoothOff()
        finder.stop()
        finder.start()
    }
    ConnectGlassesStage(
        found = offered,
        glassesOff = off,
        onFind = lookAgain,
        onOpenBluetooth = {
            runCatching { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        },
        onUse = { port -> onPair(port.name, port.address) },
        onPhoneOnly = onNotNow,
        phoneOnlyShown = showNotNow,
        onLookAgain = lookAgain,
    )
}
