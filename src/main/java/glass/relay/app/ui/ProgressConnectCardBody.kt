/*
 * Renders the connection rows of the Progress tab, and each row appears only when its flag is set.
 * The Health Connect row reads the connected state. Once linked, it is a plain label with a linked
 * detail. Otherwise it becomes a consent control that launches the permission request through the
 * tracked launcher. The Strava row, whenever shown, is an account control that hands off to the
 * actions' openAccounts callback and never reflects a linked state.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.fitness.HealthConnectBridge
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.steer.ControlKind

/** Connections card of the Progress tab: Health Connect link state or request, and the Strava account row. */
@Composable
internal fun ProgressConnectCardBody(
    showHealth: Boolean,
    permissions: TrackedLauncher<Set<String>>,
    showStrava: Boolean,
    actions: FitnessActions,
    connected: State<Boolean>,
) {
    if (showHealth) {
        if (connected.value) {
            RowLine(
                label = stringResource(R.string.fitness_health_connect),
                detail = stringResource(R.string.fitness_linked),
            )
        } else {
            RowLine(
                stringResource(R.string.fitness_health_connect),
                stringResource(R.string.fitness_connect),
                id = "fitness.health_connect",
                kind = ControlKind.CONSENT,
                onClick = { permissions.launch(HealthConnectBridge.PERMISSIONS) },
            )
        }
    }
    if (showStrava) {
        RowLine(
            stringResource(R.string.fitness_strava),
            stringResource(R.string.fitness_connect),
            null,
            "fitness.strava",
            ControlKind.ACCOUNT,
            onClick = actions.openAccounts,
        )
    }
}
