/*
 * Shows a one-row notice offering to install a waiting self-update. The composable gets the
 * application's SelfUpdates object, collects its waitingForTap and dismissedAt states, and asks
 * SelfUpdate.showNotice whether to draw anything at the current time. The install tap finds the
 * hosting Activity through activityUp and hands it to tapped, while the close button calls
 * dismiss.
 */
package glass.relay.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.update.SelfUpdates
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.update.SelfUpdate

/**
 * An "update ready" row with an install action and a dismiss button.
 * It renders only when [SelfUpdate.showNotice] allows it for the current
 * waiting and dismissal state.
 */
@Composable
fun UpdateNotice() {
    val context = LocalContext.current
    // The safe cast means a context whose application is not RelayApplication renders nothing
    // instead of throwing.
    val application = context.applicationContext as? RelayApplication
    // One elvis covers both a failed cast and a null selfUpdates, so either case exits before any
    // state is collected.
    val updates = application?.selfUpdates ?: return
    val waiting by updates.waitingForTap.collectAsState()
    val dismissedAt by updates.dismissedAt.collectAsState()

    // The clock is read on each recomposition, which a change in either collected state triggers.
    val visible = SelfUpdate.showNotice(
        waiting,
        dismissedAt,
        System.currentTimeMillis(),
    )
    if (!visible) return

    // Read once so the click modifier and the semantics block carry the same label.
    val notNow = stringResource(R.string.self_update_not_now)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(start = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon, so it has no description, and the text beside it carries the meaning.
        Icon(Glyph.version, contentDescription = null, modifier = Modifier.size(17.dp), tint = Palette.inkMid)
        Text(stringResource(R.string.self_update_ready), Modifier.weight(1f), color = Palette.ink, style = RelayType.body)
        // If no Activity is found, the tap does nothing and tapped is not called.
        Box(
            modifier = Modifier.heightIn(min = 44.dp).tapClickable("chat.self_update.update", ControlKind.INSTALL, role = Role.Button, onClick = {
                activityUp(context)?.let(updates::tapped)
            }).padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.self_update_action), color = Palette.ink, fontWeight = FontWeight.SemiBold, style = RelayType.body)
        }
        // The close control is icon-only at a 44dp touch target, so its accessible name comes from
        // the notNow semantics.
        Box(
            modifier = Modifier.size(44.dp).tapClickable(
                id = "chat.self_update.not_now",
                kind = ControlKind.GO,
                contentDescription = notNow,
                role = Role.Button,
                onClick = updates::dismiss,
            ).semantics { contentDescription = notNow },
            contentAlignment = Alignment.Center,
        ) {
            // Null description avoids repeating the label already set on the enclosing Box.
            Icon(Icons.Outlined.Close, null, modifier = Modifier.size(13.dp), tint = Palette.inkMid)
        }
    }
}

/** Walks the wrapper chain until an [Activity] is found, or returns null. */
private fun activityUp(context: Context): Activity? {
    var current = context
    // Each pass unwraps one layer. For example, a ContextThemeWrapper around an Activity resolves
    // after one step, and a plain application context returns null at once.
    while (true) {
        when (current) {
            is Activity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
}
