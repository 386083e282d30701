/*
 * Shows and changes where a call's audio plays. rememberRoute polls the phone's current output
 * every 500 ms and maps it through PhoneRoute.route together with the saved glasses name.
 * routeGlyph and routeWord turn a route into an icon and a label. RoutePickerSheet builds one row
 * per call device through the same mapping, ticks the row whose route equals the polled one, and
 * on tap hands that device to AudioOutputs.choose before closing.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.voice.AudioOutputs
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.voice.PhoneRoute
import kotlinx.coroutines.delay

/**
 * What the phone is currently routing the call's audio to.
 *
 * Polled every half-second while the effect for [inCall] is running; starts out as the speaker.
 */
@Composable
fun rememberRoute(inCall: Boolean): PhoneRoute.Route {
    val context = LocalContext.current
    // Held across recompositions; Speaker is only what the first composition sees, because the
    // effect below overwrites it on its first pass.
    val route = remember { mutableStateOf<PhoneRoute.Route>(PhoneRoute.Route.Speaker) }
    // Keyed on inCall, so a change cancels this loop and starts a new one. Otherwise it stops only
    // when the caller leaves composition, and the cancellation takes effect at delay.
    LaunchedEffect(inCall) {
        while (true) {
            // The glasses name is read from RelayPrefs on every tick, so a rename is picked up
            // within half a second.
            route.value = PhoneRoute.route(AudioOutputs.current(context, inCall), RelayPrefs(context).glassesName)
            delay(500)
        }
    }
    // Reading value here subscribes the caller, so every poll that yields a different route
    // recomposes it.
    return route.value
}

/** The route's glyph. */
fun routeGlyph(route: PhoneRoute.Route): ImageVector = when (route) {
    PhoneRoute.Route.Speaker -> Glyph.phoneMic
    PhoneRoute.Route.Handset -> Glyph.handset
    // These three are matched by equality, while the remaining kinds are matched by type with is.
    PhoneRoute.Route.Glasses -> Glyph.glasses
    is PhoneRoute.Route.Car -> Glyph.car
    is PhoneRoute.Route.Headphones -> Glyph.headphones
    is PhoneRoute.Route.Other -> Glyph.audioRoute
}

/** The route's name: its own word if it has one, otherwise the string for its kind. */
@Composable
fun routeWord(route: PhoneRoute.Route): String = route.wordName ?: stringResource(
    when (route) {
        PhoneRoute.Route.Speaker -> R.string.route_speaker
        PhoneRoute.Route.Handset -> R.string.route_phone
        // Other has no string of its own and shares the headphones word, even though routeGlyph
        // gives it a separate glyph.
        PhoneRoute.Route.Glasses -> R.string.route_glasses
        is PhoneRoute.Route.Car -> R.string.route_car
        is PhoneRoute.Route.Headphones, is PhoneRoute.Route.Other -> R.string.route_headphones
    },
)

/**
 * Where the call's audio goes.
 *
 * Lists the call's audio devices; tapping one switches the call to it and closes the sheet.
 * The route currently in use, as reported by rememberRoute, is ticked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoutePickerSheet(onClose: () -> Unit) {
    val context = LocalContext.current
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Without keys this list is read once, when the sheet opens; devices that appear while it is
    // showing get no row.
    val outputs = remember { AudioOutputs.callDevices(context) }
    val current = rememberRoute(inCall = true)
    // Read once for the row labels, unlike rememberRoute, which rereads the name on each poll.
    val glasses = remember { RelayPrefs(context).glassesName }
    TrackScreen("sheet.voice.route")

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheet,
        containerColor = Palette.raised,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp).navigationBarsPadding()) {
            // Each device goes through the same PhoneRoute.route mapping as rememberRoute, so its
            // route can be compared with current by plain equality.
            outputs.forEach { device ->
                val route = PhoneRoute.route(AudioOutputs.output(device), glasses)
                val label = routeWord(route)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .tapClickable(
                            id = "voice.route.device",
                            kind = ControlKind.SET,
                            item = device.id.toString(),
                            role = Role.Button,
                        ) {
                            // The switch is requested before onClose, so it is made even though
                            // the sheet, and with it the polling loop, leaves composition right
                            // after.
                            AudioOutputs.choose(context, device)
                            onClose()
                        }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // No description is given because the label text in the same row already names
                    // the route.
                    Icon(routeGlyph(route), contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.ink)
                    Text(label, style = RelayType.body, color = Palette.ink, modifier = Modifier.weight(1f))
                    // If two devices map to equal routes, both rows are ticked.
                    if (route == current) {
                        Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = Palette.ink)
                    }
                }
            }
        }
    }
}
