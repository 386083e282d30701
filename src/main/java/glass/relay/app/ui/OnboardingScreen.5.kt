package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import kotlinx.coroutines.delay

// Setup stage that looks for the glasses and shows the matching state.
@Composable
fun ConnectGlassesStage(
    found: List<glass.relay.bridge.voice.AudioInputPort>,
    glassesOff: Boolean,
    onFind: () -> Unit,
    onOpenBluetooth: () -> Unit,
    onUse: (glass.relay.bridge.voice.AudioInputPort) -> Unit,
    onPhoneOnly: () -> Unit,
    phoneOnlyShown: Boolean = true,
    onLookAgain: () -> Unit = {},
) {
    val context = LocalContext.current
    // Off wins over any found port. A list with ports reads as Connecting only while the glasses
    // are not off.
    val link = when {
        glassesOff -> glass.relay.bridge.glasses.AIGlassesLink.Off
        found.isEmpty() -> glass.relay.bridge.glasses.AIGlassesLink.Looking
        else -> glass.relay.bridge.glasses.AIGlassesLink.Connecting
    }
    // Lets the nine-second effect read the link as it stands when the delay ends. The launch-time
    // value would always be Looking.
    val lookNow by androidx.compose.runtime.rememberUpdatedState(link)
    val looking = link == glass.relay.bridge.glasses.AIGlassesLink.Looking

    // Keyed on looking alone. Leaving Looking within nine seconds cancels the wait, so the earbud
    // narration never plays. Coming back starts a fresh nine seconds.
    androidx.compose.runtime.LaunchedEffect(looking) {
        if (!looking) return@LaunchedEffect
        val started = System.currentTimeMillis()
        delay(9_000)
        // Seconds since launch, e.g. about 9.0 right after the delay, or more if the coroutine
        // resumed late.
        val elapsed = (System.currentTimeMillis() - started) / 1000.0
        if (glass.relay.bridge.onboarding.Narration.nudgesEarbuds(lookNow, elapsed)) {
            glass.relay.app.sound.NarrationPlayer.appear(
                context,
                glass.relay.bridge.onboarding.Narration.Earbuds,
            )
        }
    }
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose { }
    }

    // When the glasses first went looking.
    val lookBegan = androidx.compose.runtime.remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Whether the find has given up and the "didn't find them" card shows.
    val lastResort = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Also keyed on lookBegan, so a retry that resets the clock relaunches this loop even while
    // link stays Looking.
    androidx.compose.runtime.LaunchedEffect(
        link == glass.relay.bridge.glasses.AIGlassesLink.Looking,
        lookBegan.longValue,
    ) {
        // Clear first, so any relaunch, including a retry or leaving Looking, takes the "didn't
        // find them" card down.
        lastResort.value = false
        if (link != glass.relay.bridge.glasses.AIGlassesLink.Looking) return@LaunchedEffect
        if (lastResort.value) return@LaunchedEffect
        // Tick once a second so the cut-off lands promptly rather than
        // waiting for some other recomposition to notice the clock moved.
        while (true) {
            delay(1_000)
            // Milliseconds since the first composition or the last retry, not since each return to
            // Looking.
            val quietFor = System.currentTimeMillis() - lookBegan.longValue
            // found and link are the values at launch. Inside this loop link is Looking, so found
            // is empty and the last argument is false.
            lastResort.value = glass.relay.bridge.onboarding.GlassesFind.lastResort(
                quietFor,
                found.size,
                link == glass.relay.bridge.glasses.AIGlassesLink.Connecting,
            )
            // Stop ticking once the card shows. It then stays until a key changes.
            if (lastResort.value) break
        }
    }

    // Only the first found port is offered, and none while the glasses are off.
    val port = if (glassesOff) null else found.firstOrNull()
    val showLookingPoster = !glassesOff && port == null
    // The looking poster gives way once the find gives up, so it never shows alongside the
    // fallback card.
    val posterFlag = showLookingPoster && !lastResort.value
    GlassesPoster(
        posterFlag,
        {
            when {
                port != null -> {
                    // Shown by the glasses' own brand name.
                    GlassesRow(name = glass.relay.bridge.glasses.GlassesModel.shownName(port.name))
                }
                showLookingPoster && lastResort.value -> {
                    // Fallback once the find has run but the glasses never
                    // answered: say so and offer to look again.
                    SetupBlockedCard(
                        Glyph.glasses,
                        stringResource(R.string.setup_glasses_last_resort),
                        stringResource(R.string.setup_glasses_try_again),
                        "onboarding.glasses_not_found",
                        "onboarding.glasses_not_found.remedy",
                        glass.relay.bridge.steer.ControlKind.ACCOUNT,
                        {
                            // Retry: run the find again and restart the clock.
                            onLookAgain()
                            // Changing this key restarts the find timer effect, which clears
                            // lastResort and counts from zero again.
                            lookBegan.longValue = System.currentTimeMillis()
                        },
                    )
                }
                // Otherwise nothing is placed here.
            }
        },
    ) {
        ConnectGlassesStageFoot(
            glassesOff = glassesOff,
            onFind = onFind,
            port = port,
            onUse = onUse,
            onOpenBluetooth = onOpenBluetooth,
            phoneOnlyShown = phoneOnlyShown,
            onPhoneOnly = onPhoneOnly,
            notFound = lastResort.value,
        )
    }
}

@Composable
private fun ConnectGlassesStageFoot(
    glassesOff: Boolean,
    onFind: () -> Unit,
    port: glass.relay.bridge.voice.AudioInputPort?,
    onUse: (glass.relay.bridge.voice.AudioInputPort) -> Unit,
    onOpenBluetooth: () -> Unit,
    phoneOnlyShown: Boolean = true,
    onPhoneOnly: () -> Unit,
    notFound: Boolean = false,
) {
    val context = LocalContext.current

    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        when {
            glassesOff -> {
                // Remembered inside this branch, so the Bluetooth check reruns each time the
                // glasses go off again. Until it finishes the card shows the "turn Bluetooth on"
                // step.
                val checked = androidx.compose.runtime.remember { mutableStateOf(false) }
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    checked.value = PlatformTruth.ready(context)
                        .any { it.id == PlatformTruth.RF_BLUETOOTH }
                }
                GlassesWaitingCard(
                    onOpenBluetooth = onOpenBluetooth,
                    bluetoothOnHere = checked.value,
                )
            }
            port != null -> {
                SoulButton(
                    label = stringResource(R.string.setup_glasses_use),
                    onClick = { onUse(port) },
                    modifier = Modifier.fillMaxWidth(),
                )
                HonestState(
                    heard = "onboarding.glasses_locked",
                    says = stringResource(R.string.setup_glasses_locked_body),
                    viewHere = stringResource(R.string.setup_glasses_locked_body_here),
                    hereKind = glass.relay.bridge.steer.ControlKind.INTERNAL,
                    sayMore = true,
                )
            }
        }

        // The phone-only choice is hidden while the glasses are off. The waiting card is the only
        // way forward then.
        if (!glassesOff) {
            SoulButton(
                label = stringResource(R.string.setup_no_glasses),
                onClick = onPhoneOnly,
                modifier = Modifier.fillMaxWidth(),
                ghost = true,
            )
        }

        if (phoneOnlyShown) {
            HonestState(
                heard = "onboarding.phone_only_note",
                says = stringResource(R.string.setup_glasses_unsent),
                viewHere = stringResource(R.string.setup_glasses_unsent_here),
                sayMore = true,
            )
        }
    }
}

@Composable
private fun GlassesWaitingCard(
    onOpenBluetooth: () -> Unit,
    bluetoothOnHere: Boolean,
) {
    // Steps for waking the glasses and turning on Bluetooth on this device.
    val steps = buildList {
        add(stringResource(R.string.setup_glasses_wake_flow_tap))
        add(stringResource(R.string.setup_glasses_wake_flow_hold))
        add(stringResource(R.string.setup_glasses_wake_flow_light))
        // The fourth step switches wording once Bluetooth is found ready on this device.
        add(
            if (bluetoothOnHere) stringResource(R.string.setup_glasses_bluetooth_on_here)
            else stringResource(R.string.setup_glasses_bluetooth_here),
        )
        add(stringResource(R.string.setup_glasses_wake_flow_order))
    }
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = stringResource(R.string.setup_glasses_wake_flow_head),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onSurface,
        )
        for (step in steps) {
            androidx.compose.foundation.layout.Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Glyph.glasses,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(16.dp),
                )
                Text(
                    text = step,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        SoulButton(
            label = stringResource(R.string.setup_glasses_open_bluetooth),
            onClick = onOpenBluetooth,
            modifier = Modifier.fillMaxWidth(),
            ghost = true,
        )
        HonestState(
            heard = "onboarding.glasses_dark.remedy",
            says = stringResource(R.string.setup_glasses_bluetooth_body),
            viewHere = stringResource(R.string.setup_glasses_bluetooth_here),
            hereKind = glass.relay.bridge.steer.ControlKind.INTERNAL,
            sayMore = true,
        )
    }
}
