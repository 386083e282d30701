/*
 * Picks one primary button for the glasses stage from three exclusive cases, checked in order:
 * permission first, then a found pair, then the Bluetooth fallback. The earbuds link is added
 * separately after whichever button shows. Behaviour comes only from constructor values, with
 * lastResort the one value read as state.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.voice.AudioInputPort

/**
 * The wearables stage's actions: ask for the permission to find glasses,
 * offer a found pair as a one-tap connect, or send the wearer to Bluetooth
 * settings; optionally followed by the earbuds link.
 */
private class ConnectGlassesStageContent(
    private val needsPermission: Boolean,
    private val onFind: () -> Unit,
    private val pair: AudioInputPort?,
    private val onUse: (AudioInputPort) -> Unit,
    private val onOpenBluetooth: () -> Unit,
    private val offersEarbuds: Boolean,
    private val onPhoneOnly: () -> Unit,
    private val lastResort: MutableState<Boolean>,
) {
    /** The stage content, framed by [GlassesPoster]. */
    @Composable
    fun ColumnScope.invoke() {
        // Permission outranks a found pair: while it is needed, pair is ignored even if it is
        // non-null.
        if (needsPermission) {
            PillButton(
                text = stringResource(R.string.onboarding_glasses_find),
                primary = true,
                enabled = true,
                onClick = onFind,
                id = "onboarding.glasses.find",
                kind = ControlKind.CONSENT,
            )
        } else if (pair != null) {
            // The lambda captures the smart-cast pair, so onUse receives the same port that was
            // checked.
            PillButton(
                text = stringResource(R.string.setup_glasses_connect),
                primary = true,
                enabled = true,
                onClick = { onUse(pair) },
                id = "onboarding.glasses.connect",
                vector = Glyph.glasses,
                kind = ControlKind.ACCOUNT,
            )
        } else {
            // When lastResort is true this button drops to secondary styling, and reading its
            // value during composition makes a change redraw the button.
            PillButton(
                text = stringResource(R.string.onboarding_glasses_open_bluetooth),
                primary = !lastResort.value,
                enabled = true,
                onClick = onOpenBluetooth,
                id = "onboarding.glasses.open_bluetooth",
                kind = ControlKind.LEAVE,
            )
        }
        // Shown whichever branch above ran, including while permission is still needed.
        if (offersEarbuds) {
            EarbudsLink(onPhoneOnly)
        }
    }
}
