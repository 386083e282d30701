/*
 * Fills a dropdown menu for one conversation line, showing each part only when its inputs allow
 * it. Every action item calls onClose before doing its work, so the menu is dismissed first. The
 * full reaction picker is not drawn here: this code only sets the caller-owned picking flag, and
 * the caller decides what opening means. The photo and copy items both depend on the action set
 * returned by ChatPicture.menu. The photo items also need picture and pictures to be non-null.
 */
package glass.relay.app.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.telemetry.TrackedDropdownMenuItem
import glass.relay.bridge.conversation.ChatPicture
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Reaction
import glass.relay.bridge.steer.ControlKind
import java.util.Date

/**
 * The long-press per-line menu: the time readout, then the quick-react row with an entry that
 * opens the full reaction picker, then the [ChatPicture.menu] photo actions (save and share a
 * copy), copy-text when this line actually has text to copy, and Report only when [onReport]
 * is wired.
 */
@Composable
internal fun ColumnScope.LineMenuContent(
    line: ConversationLine,
    onReact: ((String) -> Unit)?,
    onClose: () -> Unit,
    picture: ChatPictureFile?,
    copy: String,
    pictures: ChatPictureActions?,
    clipboard: ClipboardManager,
    onReport: (() -> Unit)?,
    picking: MutableState<Boolean>,
) {
    // line.at is read as epoch milliseconds through Date, so a zero or negative value hides the
    // time row.
    if (line.at > 0) {
        val context = LocalContext.current
        // Keyed on line.at, so the string is formatted again only when the timestamp changes.
        // DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
        val time = remember(line.at) {
            DateFormat.getTimeFormat(context).format(Date(line.at))
        }
        Text(
            time,
            style = RelayType.meta,
            color = Palette.inkMid,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
    // A null onReact removes both the quick-react row and the More reactions entry.
    if (onReact != null) {
        Row(
            Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chip for the user's current reaction gets the lift background; every other chip
            // uses raised.
            Reaction.OFFERED.forEach { emoji ->
                val bg = if (line.reactions.you == emoji) Palette.lift else Palette.raised
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(bg)
                        .tapClickable(
                            "chat.line.react",
                            ControlKind.SEND,
                            emoji,
                            role = Role.Button,
                        ) {
                            onClose()
                            // The value passed on comes from Reaction.pick, using the tapped emoji
                            // and the user's current reaction, so callers may not receive the raw
                            // emoji.
                            onReact.invoke(Reaction.pick(emoji, line.reactions.you))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(emoji, style = RelayType.headline)
                }
            }
        }
        // Closes this menu and opens the full reaction picker.
        TrackedDropdownMenuItem(
            "chat.line.more_reactions",
            ControlKind.GO,
            { Text("More reactions") },
            onClick = {
                onClose()
                picking.value = true
            },
        )
    }
    // The three flags are whether the line carries a photo, whether a local picture file was
    // resolved, and whether there is non-empty text to copy.
    val actions = ChatPicture.menu(line.photo != null, picture != null, copy.isNotEmpty())
    // Share a copy is gated by the Save action too, so it appears exactly when Save does. The null
    // checks also let the click lambdas use picture and pictures as non-null.
    if (picture != null && pictures != null && ChatPicture.Act.Save in actions) {
        TrackedDropdownMenuItem(
            "chat.photo.save",
            ControlKind.CONSENT,
            { Text("Save photo") },
            onClick = {
                onClose()
                pictures.save(picture)
            },
            trailingIcon = { Text("\u2193") },
        )
        TrackedDropdownMenuItem(
            "chat.photo.share",
            ControlKind.LEAVE,
            { Text("Share a copy") },
            onClick = {
                onClose()
                pictures.share(picture)
            },
            trailingIcon = { Text("\u2197") },
        )
    }
    // Copy is driven only by the action set. The text is placed on the clipboard as a plain
    // AnnotatedString with no styling.
    if (ChatPicture.Act.Copy in actions) {
        TrackedDropdownMenuItem(
            "chat.line.copy",
            ControlKind.SET,
            { Text("Copy text") },
            onClick = {
                onClose()
                clipboard.setText(AnnotatedString(copy))
            },
            trailingIcon = { Text("\u2398") },
        )
    }
    // Report is offered only when a callback is wired.
    if (onReport != null) {
        TrackedDropdownMenuItem(
            "chat.line_menu.report",
            ControlKind.SEND,
            { Text("Report") },
            onClick = {
                onClose()
                onReport()
            },
        )
    }
}
