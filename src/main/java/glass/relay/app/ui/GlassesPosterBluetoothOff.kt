package glass.relay.app.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

/** The blocked poster's media: Bluetooth was refused, so the way on is the app's settings page. */
@Composable
internal fun ColumnScope.BlockedPoster(context: Context) = with(GlassesPosterBluetoothOff(context)) { invoke() }

/**
 * Shown when Bluetooth is off; sends the user to the app's settings page.
 */
private class GlassesPosterBluetoothOff(private val context: Context) {
    @Composable
  operator fun ColumnScope.invoke() {
        // The message is chosen by SDK level. The button leaves the app for its settings page, so
        // it is marked LEAVE rather than CONSENT.
        SetupBlockedCard(
          Icons.Outlined.Bluetooth,
          stringResource(bluetoothOffString(SetupPermissions.sdk)),
          stringResource(R.string.setup_open_settings),
          "onboarding.bluetooth_off",
          "onboarding.bluetooth.settings",
          ControlKind.LEAVE,
        ) { openAppDetails(context) }
  }
}
