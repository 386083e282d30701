/*
 * SetupGlassesStageReason hands its arguments to a private holder, and the holder's ColumnScope
 * invoke lays its choices into the caller's column. The primary Continue button runs askBluetooth.
 * Below it comes the earbuds link, which runs onPhoneOnly.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/** The reason-first poster's choices: Continue asks for Bluetooth. */
@Composable
internal fun ColumnScope.SetupGlassesStageReason(askBluetooth: () -> Unit, offersEarbuds: Boolean, onPhoneOnly: () -> Unit) =
    with(GlassesPosterContinue(offersEarbuds, askBluetooth, onPhoneOnly)) { invoke() }

private class GlassesPosterContinue(
    private val offersEarbuds: Boolean,
    private val askBluetooth: () -> Unit,
    private val onPhoneOnly: () -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
        PillButton(
          stringResource(R.string.setup_continue),
          primary = true,
          true,
          onClick = askBluetooth,
          id = "onboarding.glasses.bluetooth",
          kind = ControlKind.CONSENT
        )
        // When offersEarbuds is false this adds nothing, so Continue stands alone.
        if (offersEarbuds) EarbudsLink(onPhoneOnly)
  }
}
