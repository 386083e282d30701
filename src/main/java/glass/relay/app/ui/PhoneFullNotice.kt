/*
 * Shows a one-row warning that the phone is low on storage, which the user can close. On first
 * composition, the composable calls a helper that reads the free bytes of the app's files
 * partition and the saved "phone.full.told" flag. The helper passes both to PhoneFull.look, stores
 * the returned told value and returns whether to show the row now. That answer is held in
 * remembered state, so a tap on the close box hides the row until the composable enters
 * composition again.
 */
package glass.relay.app.ui

import android.content.Context
import android.os.StatFs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.diagnostics.PhoneFull
import glass.relay.bridge.steer.ControlKind

/**
 * A dismissible strip shown when the phone is running out of storage.
 */
@Composable
fun PhoneFullNotice() {
    val context = LocalContext.current
    // remember runs lookAtTheSpace only on first composition, so recompositions neither reread
    // storage nor rewrite preferences.
    var showing by remember { mutableStateOf(lookAtTheSpace(context)) }
    // Returning early means neither TrackError nor the row is composed while the notice is hidden.
    if (!showing) return
    TrackError("home.notice")
    val dismissLabel = stringResource(R.string.voice_notice_dismiss)
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative, and the text beside it carries the message for accessibility.
        Icon(
            Icons.Outlined.ErrorOutline,
            contentDescription = null,
            tint = Palette.live,
            modifier = Modifier.size(17.dp),
        )
        Text(
            text = stringResource(R.string.phone_full),
            color = Palette.live,
            style = RelayType.body,
            modifier = Modifier.weight(1f),
        )
        // The close icon has no description of its own; the box carries the label.
        Box(
            modifier = Modifier
                .size(44.dp)
                .tapClickable(
                    "chat.phone_full.dismiss",
                    ControlKind.SET,
                    label = dismissLabel,
                    role = Role.Button,
                ) {
                    // Only the remembered state changes, and nothing is written to preferences on
                    // dismissal.
                    showing = false
                }
                .semantics { contentDescription = dismissLabel },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = null,
                tint = Palette.inkMid,
                modifier = Modifier.size(13.dp),
            )
        }
    }
}

/**
 * Reads the free space of the app's files partition, lets [PhoneFull] decide, stores
 * whether the user has been told and returns whether the notice should show now.
 */
private fun lookAtTheSpace(context: Context): Boolean {
    val prefs = context.getSharedPreferences("relay", Context.MODE_PRIVATE)
    // runCatching turns a StatFs failure into null, so PhoneFull.look gets null instead of the app
    // crashing.
    val left = runCatching { StatFs(context.filesDir.path).availableBytes }.getOrNull()
    val look = PhoneFull.look(left, prefs.getBoolean("phone.full.told", false))
    // The told value is written back on every call, even when unchanged, and apply saves it
    // asynchronously.
    prefs.edit().putBoolean("phone.full.told", look.told).apply()
    return look.tellNow
}
