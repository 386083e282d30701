package glass.relay.app.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionMoment
import glass.relay.bridge.steer.ControlKind

/** The unanswered poster's media: the Bluetooth ask got no answer yet, so it can be asked again. */
@Composable
internal fun ColumnScope.UnansweredPoster(
    context: Context,
    prefs: RelayPrefs,
    flight: SetupPermissions.Flight,
    ask: TrackedLauncher<Array<String>>,
    moment: PermissionMoment,
    unansweredMs: MutableLongState,
) = with(GlassesPosterBluetoothUnanswered(context, prefs, flight, ask, moment, unansweredMs)) { invoke() }

/**
 * Shown when the Bluetooth permission request went unanswered; lets the
 * user ask for it again.
 */
private class GlassesPosterBluetoothUnanswered(
    private val context: Context,
    private val prefs: RelayPrefs,
    private val flight: SetupPermissions.Flight,
    private val ask: TrackedLauncher<Array<String>>,
    private val moment: PermissionMoment,
    private val unansweredMs: MutableLongState,
) {
  @Composable
  operator fun ColumnScope.invoke() {
        SetupBlockedCard(
          Icons.Outlined.Bluetooth,
          stringResource(R.string.setup_bluetooth_unanswered),
          stringResource(R.string.setup_bluetooth_allow),
          "onboarding.bluetooth_unanswered",
          "onboarding.bluetooth.allow",
          ControlKind.CONSENT,
        ) {
          /** Restart the unanswered timer. */
          unansweredMs.longValue = 0L
          // Builds the list on every tap from moment and the current SDK level, because the
          // launcher takes an array.
          val permissions = moment.manifest(listOf(AppPermission.Bluetooth), SetupPermissions.sdk).toTypedArray()
          /** Record the request, then launch it; if the launcher fails, fall
           * back to the app's settings page. */
          try {
            // This call runs before the launch, so the request is already recorded even if the
            // launch then throws.
            SetupPermissions.launching(context, prefs, listOf(AppPermission.Bluetooth), flight)
            ask.launch(permissions)
          } catch (e: Exception) {
            // Any exception is dropped here, and the settings page is the only fallback.
            openAppDetails(context)
          }
        }
  }
}
