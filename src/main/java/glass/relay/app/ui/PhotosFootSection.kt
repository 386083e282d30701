package glass.relay.app.ui

import android.content.Context

import androidx.compose.runtime.Composable

import glass.relay.app.RelayApplication
import glass.relay.bridge.day.GlassesCopyCard
import glass.relay.bridge.day.PhotoRoll

/** The footer, wired to start or cancel the glasses import and to open the app settings. */
@Composable
internal fun PhotosFootSection(
    foot: GlassesCopyCard?,
    importing: Int,
    autoSave: PhotoRoll.AutoSave,
    app: RelayApplication?,
    ctx: Context,
) = Foot(
    copy = foot,
    percent = importing,
    autoSave = autoSave,
    onCopy = { app?.imports?.start() },
    onCancel = { app?.imports?.cancel() },
    onSettings = { openAppSettings(ctx) },
)
