package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.steer.ControlKind

/**
 * Header drawn over the photo grid. It shows the title in normal mode and the selection count
 * while selecting.
 */
@Composable
private fun FloatingHeader(
    headerHeight: Dp,
    selecting: Boolean,
    selection: PhotoRoll.Selection,
    selectEnabled: Boolean,
    onBack: () -> Unit,
    onSelect: () -> Unit,
    onCancel: () -> Unit,
    menu: @Composable (onDismiss: () -> Unit) -> Unit,
) {
    // The scrim runs 16dp below the header row so the fade to transparent ends below the controls
    // rather than at their edge.
    val scrimHeight = headerHeight + 16.dp
    val circleFill = Palette.surface.copy(alpha = 0.9f)
    // Scrim behind the header: the ground color fading out towards the bottom.
    Box(
        Modifier
            .fillMaxWidth()
            .height(scrimHeight)
            .background(
                Brush.verticalGradient(
                    0f to Palette.ground.copy(alpha = 0.85f),
                    0.7f to Palette.ground.copy(alpha = 0.55f),
                    1f to Palette.ground.copy(alpha = 0f),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(headerHeight)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Circle back button.
            val backLabel = stringResource(R.string.job_back)
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(circleFill)
                    .tapClickable(
                        "photos.back", ControlKind.GO, label = backLabel,
                        role = Role.Button, onTap = onBack,
                    )
                    .semantics { contentDescription = backLabel },
                contentAlignment = Alignment.Center,
            ) {
                // Left null because the enclosing box already carries the label, which avoids a
                // duplicate announcement.
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Palette.ink,
                )
            }
            // Takes up the free width, pushing the trailing controls to the end of the row.
            Spacer(Modifier.weight(1f))
            // Normal mode: the menu button and Select; while selecting, Cancel only.
            if (selecting) {
                val cancelLabel = stringResource(R.string.photos_select_cancel)
                Text(
                    text = cancelLabel,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .clip(CircleShape)
                        .background(circleFill)
                        .tapClickable(
                            "photos.select_cancel", ControlKind.SET,
                            role = Role.Button, onTap = onCancel,
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    color = Palette.ink,
                    style = RelayType.button,
                )
            } else {
                // One clip and fill around both the menu button and Select makes them a single
                // pill. This is why Select has only 4dp of start padding.
                Row(
                    Modifier.clip(CircleShape).background(circleFill),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Because this state is remembered only inside the non-selecting branch, it
                    // leaves composition when selection starts, so the menu closes and always
                    // reopens closed afterwards.
                    var menuOpen by remember { mutableStateOf(false) }
                    val menuLabel = stringResource(R.string.photos_more)
                    Box(
                        Modifier
                            .size(44.dp)
                            .tapClickable(
                                "photos.menu", ControlKind.SET, label = menuLabel,
                                role = Role.Button,
                            ) { menuOpen = true }
                            .semantics { contentDescription = menuLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Left null for the same reason as the back icon: the box supplies the
                        // label.
                        Icon(
                            Icons.Outlined.MoreHoriz,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Palette.ink,
                        )
                        // Declared inside the 44dp button box so the dropdown is anchored to that
                        // button.
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = Palette.raised,
                        ) {
                            // The menu content receives the dismiss callback so its items can
                            // close the menu after acting.
                            menu { menuOpen = false }
                        }
                    }
                    // Dimmed and not tappable while selecting is disabled.
                    val selectLabel = stringResource(R.string.photos_select)
                    Text(
                        text = selectLabel,
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .tapClickable(
                                "photos.select", ControlKind.SET,
                                enabled = selectEnabled, role = Role.Button, onTap = onSelect,
                            )
                            .padding(start = 4.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                        color = if (selectEnabled) Palette.ink else Palette.inkDim,
                        style = RelayType.button,
                    )
                }
            }
        }
        // Centered title over the row.
        val title = if (!selecting) {
            stringResource(R.string.photos_title)
        } else {
            // A null titleCount falls back to the generic "select items" title. The count is
            // passed twice: once to pick the plural form and once as the format argument.
            selection.titleCount?.let { pluralStringResource(R.plurals.photos_n_selected, it, it) }
                ?: stringResource(R.string.photos_select_items)
        }
        // Equal 104dp insets on both sides keep the title centered on the full width while leaving
        // room for the side controls. On the left, the 8dp row padding plus the 44dp back button
        // already take 52dp.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .height(headerHeight)
                .padding(horizontal = 104.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                color = Palette.ink,
                style = RelayType.rowTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
