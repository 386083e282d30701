/*
 * Builds the top-level settings rows for appearance, permissions and problem reports, turning
 * values from the bridge layer into localized text and controls. permissions reads each applicable
 * permission's live status through SetupPermissions and RelayPrefs and returns a plain list.
 * permissionsLine then folds that list into one summary string through
 * SettingsSummary.permissions, so its input is normally the output of permissions.
 * SomethingWrongRows draws the report row and, under it, one status line for the previous report
 * when there is one.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.bridge.design.AppearanceChoice
import glass.relay.bridge.diagnostics.AppActivityRows
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionStatus
import glass.relay.bridge.settings.SettingsSummary
import glass.relay.bridge.steer.ControlKind

/** The appearance row: follow the system, or keep light or dark. */
@Composable
internal fun AppearanceRow(selected: AppearanceChoice, onSelected: (AppearanceChoice) -> Unit) {
    val title = stringResource(R.string.settings_appearance)
    SettingsRow(Glyph.appearance, title)
    // Segments gets one option per AppearanceChoice entry, in declaration order, each labelled
    // through appearanceWord; the title is handed to it as well as to the row.
    Segments(title, ControlKind.SET, AppearanceChoice.entries, selected, { appearanceWord(it) }, onSelected)
}

/** The word that names one appearance choice. */
@Composable
internal fun appearanceWord(option: AppearanceChoice): String = keyed(option.wordKey)

/** Every permission the app asks for on this phone, with how it stands now. */
internal fun permissions(context: Context, prefs: RelayPrefs): List<SettingsSummary.Permission> =
    AppPermission.entries.filter { it.manifest(SetupPermissions.sdk).isNotEmpty() }.map { permission ->
        val grant = when (SetupPermissions.status(context, prefs, permission)) {
            // Permissions whose manifest list is empty at this SDK level were filtered out above,
            // so they never reach this mapping. The three platform statuses map one to one, with
            // NotDetermined reported as NotAsked.
            PermissionStatus.Granted -> SettingsSummary.Grant.Granted
            PermissionStatus.Denied -> SettingsSummary.Grant.Denied
            PermissionStatus.NotDetermined -> SettingsSummary.Grant.NotAsked
        }
        SettingsSummary.Permission(permission.raw, grant)
    }

/** The permissions row's value: all allowed, one to allow, or how many are refused. */
@Composable
internal fun permissionsLine(all: List<SettingsSummary.Permission>): String =
    when (val line = SettingsSummary.permissions(all)) {
        // SettingsSummary picks one of four cases. OneRefused looks up the permission's display
        // name under the key "permission_" plus its name. Refused formats its count, so three
        // refused permissions give settings_permissions_n_off with 3.
        SettingsSummary.PermissionsLine.AllAllowed -> stringResource(R.string.settings_permissions_all)
        SettingsSummary.PermissionsLine.TapToAllow -> stringResource(R.string.settings_permissions_tap)
        is SettingsSummary.PermissionsLine.OneRefused -> stringResource(R.string.settings_permissions_one_off, keyed("permission_" + line.name))
        is SettingsSummary.PermissionsLine.Refused -> stringResource(R.string.settings_permissions_n_off, line.count)
    }

/** "Something wrong?": the row that files a report, and what became of the last one. */
@Composable
internal fun SomethingWrongRows(onTap: () -> Unit, reported: AppActivityRows.Answer?) {
    // The row files the report itself, with SEND as its kind and no chevron, instead of leading to
    // another screen.
    SettingsRow(
        icon = Glyph.somethingWrong,
        title = stringResource(R.string.telemetry_something_wrong),
        id = "settings.something_wrong",
        kind = ControlKind.SEND,
        onClick = onTap,
        chevron = false,
    )
    // A null answer draws no status line at all. Each other answer selects one string, and only
    // Code carries a value, the report's code, into its text.
    val said = when (reported) {
        null -> null
        is AppActivityRows.Answer.Code -> stringResource(R.string.settings_report_code, reported.code)
        AppActivityRows.Answer.Off -> stringResource(R.string.settings_report_off)
        AppActivityRows.Answer.NotKept -> stringResource(R.string.settings_report_not_kept)
    }
    said?.let { Text(it, style = RelayType.meta, color = Palette.inkMid, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
}
