package glass.relay.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.bridge.design.AppearanceChoice
import glass.relay.bridge.diagnostics.AppActivityRows
import glass.relay.bridge.settings.SettingsSummary
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.steer.ControlKind

/**
 * Home of the navigated Settings: a plain rows list with no heading of its own.
 */
@Composable
internal fun SettingsRootContent(
    push: (SettingsPage) -> Unit,
    appearance: AppearanceChoice,
    onAppearance: (AppearanceChoice) -> Unit,
    email: String?,
    context: Context,
    prefs: RelayPrefs,
    onSomethingWrong: () -> Unit,
    reported: AppActivityRows.Answer,
    app: RelayApplication,
) {
    // Read once and kept across recompositions, so both flows below stay tied to the same
    // conversation object.
    val hub = remember { app.conversation }
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val onSpeaker by hub.answersOnSpeaker.collectAsStateWithLifecycle()
    val voice by hub.voice.collectAsStateWithLifecycle()
    SettingsRow(
        glyph = Glyph.Sound,
        title = stringResource(R.string.settings_sound),
        id = "settings.sound",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Sound) },
        value = stringResource(
            if (onSpeaker) R.string.settings_sound_phone else R.string.settings_sound_glasses,
        ),
    )
    // The Translate row is left out entirely when translation isn't available, so the rows below
    // move up.
    if (voice.translation.isAvailable) {
        SettingsRow(
            glyph = Glyph.Translate,
            title = stringResource(R.string.settings_translate),
            id = "settings.translate",
            kind = ControlKind.GO,
            onClick = { push(SettingsPage.Translate) },
            value = stringResource(if (voice.translation.isOn) R.string.card_on else R.string.card_off),
        )
    }
    AppearanceRow(selected = appearance, onSelected = onAppearance)
    // A null email routes to SignIn, and any other value to Account. The summary falls back to the
    // sign-in label when account(email) yields null.
    SettingsRow(
        glyph = Glyph.Account,
        title = stringResource(R.string.settings_my_account),
        id = "settings.account",
        kind = ControlKind.GO,
        onClick = { push(if (email == null) SettingsPage.SignIn else SettingsPage.Account) },
        value = SettingsSummary.account(email) ?: stringResource(R.string.settings_sign_in),
    )
    SettingsRow(
        glyph = Glyph.Accounts,
        title = stringResource(R.string.settings_accounts),
        id = "settings.accounts",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Accounts) },
    )
    // Permissions are computed again every time this composable recomposes.
    SettingsRow(
        glyph = Glyph.Permissions,
        title = stringResource(R.string.settings_permissions),
        id = "settings.permissions",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Permissions) },
        value = permissionsLine(permissions(context, prefs)),
    )
    SomethingWrongRows(
        onTap = onSomethingWrong,
        reported = reported,
    )
    SettingsRow(
        glyph = Glyph.Advanced,
        title = stringResource(R.string.settings_advanced),
        id = "settings.advanced",
        kind = ControlKind.GO,
        onClick = { push(SettingsPage.Advanced) },
    )
}
