/*
 * Draws one launcher app as a lazy-list row, found by its index in items. The click wiring, the
 * spoken description and the leading graphic all depend on whether the app is first-party. This
 * row does not remove anything itself: it only writes the app into the shared removing state, and
 * whatever reads that state decides what happens next.
 */
package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapCombinedClickable
import glass.relay.bridge.life.LauncherApp
import glass.relay.bridge.steer.ControlKind

/** Launcher app rows: tap opens the app. For apps that aren't first-party,
 *  long-press or the "Remove" accessibility action puts the app into [removing]. */
internal class AppItemContent(
    private val items: List<LauncherApp>,
    private val onOpen: (LauncherApp) -> Unit,
    private val removing: MutableState<LauncherApp?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is out of range, so i must be an index into this same list.
        val item = items[i]
        val name = tileName(item)
        // First-party apps are spoken as just their tile name, while other apps have that name
        // formatted into life_installed_spoken.
        val spoken = if (item.isFirstParty) {
            name
        } else {
            stringResource(R.string.life_installed_spoken, name)
        }
        // This is resolved here because stringResource cannot be called inside the non-composable
        // semantics block.
        val remove = stringResource(R.string.life_remove)
        // The whole row of at least 56dp is the touch target, and first-party apps get null as
        // onLongClick, so they have no removal handler.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .tapCombinedClickable(
                    "life.app.open",
                    ControlKind.GO,
                    item.id,
                    role = Role.Button,
                    onLongClick = if (item.isFirstParty) null else { { removing.value = item } },
                    onClick = { onOpen(item) },
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = spoken
                    if (!item.isFirstParty) {
                        // The action returns true to report that it was handled, and like
                        // long-press it only sets removing.
                        customActions = listOf(
                            CustomAccessibilityAction(remove) { removing.value = item; true }
                        )
                    }
                }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // First-party apps get a rounded 40dp tile with a 20dp glyph that has no description
            // of its own, because the row already provides one.
            if (item.isFirstParty) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        tileGlyph(item.firstParty),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Palette.ink,
                    )
                }
            } else {
                // AppMark receives the raw item.name, while the label below shows tileName(item).
                AppMark(item.name, 40)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the label the width left after the 40dp graphic and the 12dp
            // spacer, and one ellipsized line stops long names from making the row taller.
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = Palette.ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = RelayType.rowTitle,
            )
        }
    }
}
