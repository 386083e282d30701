package glass.relay.app.ui

import android.Manifest
import android.content.Context
import android.view.View
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import glass.relay.app.glasses.GallerySaves
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.app.telemetry.TrackedLauncher
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.steer.ControlKind
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The Photos overflow menu.
 *
 * The automatic-saving switch only shows when the roll offers it; Save all is
 * disabled rather than hidden while nothing is left unsaved, and the settings
 * entry only shows once storage access was refused.
 */
@Composable
@Suppress("CyclomaticComplexMethod")
internal fun PhotosMenuContent(
    close: () -> Unit,
    autoSave: PhotoRoll.AutoSave,
    context: Context,
    grant: TrackedLauncher<String>,
    folder: File?,
    scope: CoroutineScope,
    view: View,
    anyUnsaved: Boolean,
    savesNew: MutableState<Boolean>,
    asking: MutableState<String?>,
    refused: MutableState<Boolean>,
    revision: MutableIntState,
) {
    if (autoSave.offersSwitch) {
        TrackedDropdownMenuItem(
            id = "photos.menu.save_new",
            kind = ControlKind.CONSENT,
            text = { Text("Automatically save to device gallery") },
            onClick = {
                close()
                savesNew.value = !savesNew.value
                GallerySaves.setSavesNew(context, savesNew.value)
                // Only switching saving on asks for storage access, and only
                // while it still needs asking.
                if (savesNew.value && GallerySaves.needsAsking(context)) {
                    // Marks the pending access request as coming from the switch; Save all marks
                    // it "all".
                    asking.value = "new"
                    // The new setting is stored before access is asked, so a refusal leaves it
                    // switched on.
                    grant.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            },
            leadingIcon = { Icon(Glyph.photos, null) },
            trailingIcon = {
                Checkbox(checked = savesNew.value, onCheckedChange = null)
            },
        )
    }
    // Always shown, but enabled only while something is unsaved. The text and icon take explicit
    // colours, so they are dimmed by hand to match.
    TrackedDropdownMenuItem(
        id = "photos.menu.save_all",
        kind = ControlKind.CONSENT,
        text = { Text("Save all to gallery", color = if (anyUnsaved) Palette.ink else Palette.inkDim) },
        onClick = {
            close()
            if (GallerySaves.needsAsking(context)) {
                // Saving waits on the access request here; nothing is saved in this branch.
                asking.value = "all"
                grant.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                // No access request is needed, so saving starts at once.
                saveAll(folder, scope, context, view, refused, revision)
            }
        },
        leadingIcon = { Icon(Glyph.photos, null, tint = if (anyUnsaved) Palette.ink else Palette.inkDim) },
        enabled = anyUnsaved,
    )
    // Once storage access was refused, offer the app's system settings instead.
    if (refused.value) {
        // Leaves the app for its system settings, hence the LEAVE kind.
        TrackedDropdownMenuItem(
            id = "photos.menu.photos_settings",
            kind = ControlKind.LEAVE,
            text = { Text("App settings") },
            onClick = {
                close()
                openAppSettings(context)
            },
            leadingIcon = { Icon(Glyph.settings, null) },
        )
    }
}
