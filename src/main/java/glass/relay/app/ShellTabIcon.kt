/*
 * Draws the outlined Material icon that stands for a shell tab, with the given word as the icon's
 * content description for accessibility services.
 */
package glass.relay.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.ViewAgenda
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import glass.relay.bridge.shell.ShellTab

@Composable
internal fun ShellTabIcon(tab: ShellTab, word: String) {
    Icon(
        imageVector =
            when (tab) {
                // The when has no else branch, so any new ShellTab entry must be given an icon
                // here before this compiles.
                ShellTab.Relay -> Icons.Outlined.Forum
                ShellTab.Day -> Icons.Outlined.Book
                ShellTab.Goals -> Icons.Outlined.Flag
                ShellTab.Life -> Icons.Outlined.Apps
                ShellTab.Work -> Icons.Outlined.ViewAgenda
            },
        contentDescription = word,
    )
}
