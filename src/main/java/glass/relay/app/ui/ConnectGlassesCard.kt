/*
 * Composables for prompting, tracking and running glasses pairing. The Connect button on
 * ConnectGlassesCard calls GlassesPairing.show(), and GlassesPairingHost collects
 * GlassesPairing.open to decide whether to draw the full-screen flow, so the two meet only through
 * that shared open state. A successful pair in the host passes the name and address to
 * RelayPrefs.choosePair, closes the flow and notifies FirstConversationModel.
 * rememberGlassesPaired reads RelayPrefs.glassesName and re-reads it whenever the "glasses.name"
 * key changes in the "relay" preferences file.
 */
package glass.relay.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.ConnectGlassesBeat
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.meet.GlassesPairing
import glass.relay.bridge.steer.ControlKind

/**
 * The "your glasses have arrived" card: a title, a line of text, and the
 * "Connect Glasses" (opens the pairing flow) and "Not now" ([onNotNow]) buttons.
 */
@Composable
fun ConnectGlassesCard(onNotNow: () -> Unit) {
    // Modifier order matters here: the first padding stays outside the surface as margin, and the
    // clip comes before the background so the fill gets rounded corners; the last padding is inner
    // spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Glyph.glasses, null, Modifier.size(22.dp), tint = Palette.ink)
            // weight(1f) gives the title whatever width the 22dp icon leaves, so long titles wrap
            // instead of pushing the icon out.
            Text(
                stringResource(R.string.glasses_arrive_title),
                style = RelayType.rowTitle,
                color = Palette.ink,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            )
        }
        Text(
            stringResource(R.string.glasses_arrive_line),
            style = RelayType.body,
            color = Palette.inkMid,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pill fills its width: the row gives them equal shares.
            Box(Modifier.weight(1f)) {
                // Nothing is passed up from here; GlassesPairingHost reacts when show() flips
                // GlassesPairing.open.
                PillButton(
                    text = stringResource(R.string.glasses_arrive_connect),
                    id = "glasses.arrive.connect",
                    kind = ControlKind.ACCOUNT,
                    primary = true,
                    onClick = { GlassesPairing.show() },
                )
            }
            Box(Modifier.weight(1f)) {
                PillButton(
                    text = stringResource(R.string.glasses_arrive_later),
                    id = "glasses.arrive.later",
                    kind = ControlKind.GO,
                    onClick = onNotNow,
                )
            }
        }
    }
}

/** True once a glasses name has been saved; updates when it changes. */
@Composable
fun rememberGlassesPaired(): Boolean {
    val ctx = LocalContext.current
    val prefs = remember { RelayPrefs(ctx) }
    // The initial value is read once on first composition; later updates come only from the
    // listener below.
    val paired = remember { mutableStateOf(prefs.glassesName != null) }
    DisposableEffect(Unit) {
        // Only writes to the "relay" file are observed, so the state tracks glassesName only while
        // RelayPrefs keeps it there.
        val sp = ctx.applicationContext.getSharedPreferences("relay", android.content.Context.MODE_PRIVATE)
        // Any other key, including a null key, leaves the state untouched; on a match it re-reads
        // through prefs rather than sp.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "glasses.name") paired.value = prefs.glassesName != null
        }
        sp.registerOnSharedPreferenceChangeListener(listener)
        // A second read after registering catches a write made between the first read and the
        // registration.
        paired.value = prefs.glassesName != null
        // The onDispose lambda holds the listener, keeping it alive while registered, since
        // SharedPreferences keeps its listeners only weakly.
        onDispose { sp.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading .value here makes callers recompose when the listener changes it.
    return paired.value
}

/**
 * Full-screen host for the glasses pairing flow: while [GlassesPairing.open] is
 * true it shows [OnboardingScreen] at the ConnectGlasses step with
 * [SetupGlassesStage]. Back or Close calls [GlassesPairing.close]. A successful
 * pair saves the choice, closes the flow and reports [pairSaved] to
 * [FirstConversationModel].
 */
@Composable
fun GlassesPairingHost() {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val open = GlassesPairing.open.collectAsState().value
    // Returning early means the remember and BackHandler below exist only while open; each reopen
    // builds a fresh RelayPrefs.
    if (!open) return
    val prefs = remember { glass.relay.app.RelayPrefs(ctx) }
    // Back is only intercepted while the flow is showing, so it does not block back elsewhere.
    BackHandler { GlassesPairing.close() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        OnboardingScreen(
            step = glass.relay.bridge.onboarding.OnboardingStep.ConnectGlasses,
            onNotNow = { GlassesPairing.close() },
        ) { _ ->
            SetupGlassesStage(
                prefs,
                {
                    // showNotNow is false because OnboardingScreen already supplies Not now;
                    // onPair saves first, then closes, then calls pairSaved.
                    ConnectGlassesBeat(
                        onPair = { name, addr ->
                            prefs.choosePair(name, addr)
                            GlassesPairing.close()
                            glass.relay.app.meet.FirstConversationModel.of(ctx).pairSaved()
                        },
                        onNotNow = {},
                        showNotNow = false,
                    )
                },
                {},
                false,
                false,
            )
        }
    }
}
