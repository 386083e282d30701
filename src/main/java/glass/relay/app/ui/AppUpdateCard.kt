/*
 * Two composables offer a download of a newer app build, both reading shared state from
 * AppUpdateWatch. Each collects its flows as Compose state, so it recomposes when they change.
 * Each also calls AppUpdateWatch.readIfDue once when it enters composition. The card lets
 * AppUpdate.offersCard decide visibility from the newer build and the put-away flag, and offers
 * download or put away. The settings row depends on the newer build alone and offers only
 * download.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState

import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.update.AppUpdate

/**
 * A card offering a download of a newer build of the app. Appears once a newer build is known
 * and the card has not been put away.
 */
@Composable
public fun AppUpdateCard(): Unit {
    val context: Context = LocalContext.current
    val newer by AppUpdateWatch.newer.collectAsState()
    val putAway by AppUpdateWatch.putAway.collectAsState()
    // LaunchedEffect keyed on Unit runs once per entry into composition, not on each
    // recomposition. It sits before the early return so the read still starts while the card is
    // hidden; otherwise a hidden card could never learn of a newer build.
    LaunchedEffect(Unit) { AppUpdateWatch.readIfDue(context) }
    // Returning before the Column emits nothing, so a hidden card takes up no space in the parent
    // layout.
    if (!AppUpdate.offersCard(newer, putAway)) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Glyph.download, null, modifier = Modifier.size(22.dp), tint = Palette.ink)
            // Weight lets the title take whatever width the icon leaves, so long text wraps
            // instead of pushing past the card edge.
            Text(
                text = stringResource(R.string.app_update_title),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                color = Palette.ink,
                style = RelayType.rowTitle,
            )
        }
        Text(
            text = stringResource(R.string.app_update_line),
            color = Palette.inkMid,
            style = RelayType.body,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons sit in boxes of weight 1, so after the 8dp gap they split the row width
            // equally.
            Box(Modifier.weight(1f)) {
                PillButton(
                    text = stringResource(R.string.app_update_download),
                    id = "app_update.open",
                    kind = ControlKind.LEAVE,
                    primary = true,
                    onClick = { AppUpdateWatch.download(context) },
                )
            }
            Box(Modifier.weight(1f)) {
                // The card only goes away if this call changes the newer or putAway values
                // collected above, since visibility is read from those alone.
                PillButton(
                    text = stringResource(R.string.app_update_later),
                    id = "app_update.not_now",
                    kind = ControlKind.GO,
                    onClick = { AppUpdateWatch.putAwayCard(context) },
                )
            }
        }
    }
}

/** The same offer as a quiet group row, for the settings view; it stays even after the card is
 *  put away. Only appears once a newer build is known, so a current install shows nothing. */
@Composable
public fun AppUpdateGroup(): Unit {
    val context: Context = LocalContext.current
    val newer by AppUpdateWatch.newer.collectAsState()
    // As in the card, the read is started before the early return so a hidden row can still turn
    // up.
    LaunchedEffect(Unit) { AppUpdateWatch.readIfDue(context) }
    // Unlike the card, putAway is not consulted, so putting the card away leaves this row in
    // place.
    if (newer == null) return
    Group {
        SettingsRow(
            icon = Glyph.download,
            title = stringResource(R.string.app_update_title),
            id = "settings.app_update",
            kind = ControlKind.LEAVE,
            value = stringResource(R.string.app_update_line),
            onClick = { AppUpdateWatch.download(context) },
        )
    }
}
