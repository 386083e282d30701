package glass.relay.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.shell.Listening
import glass.relay.bridge.steer.ControlKind

/**
 * The conversation header: the name under a small FaceMark, an optional
 * [extraContent] slot and ⋯ menu at the top right, the status line and,
 * when [showImport] is set, the import line.
 */
@Composable
fun Header(
    name: String,
    showStatus: Boolean,
    compact: Boolean,
    onMenuAction: ((Boolean) -> Unit)?,
    work: HeaderWork? = null,
    onStatusTap: () -> Unit = {},
    listening: Listening? = null,
    onStatusRetry: (() -> Unit)? = null,
    extraContent: (@Composable () -> Unit)? = null,
    // false hides the import line below the status
    showImport: Boolean = true,
) {
    val context = LocalContext.current
    // Outside a RelayApplication context this is null, so importState and importTap stay null, the
    // import item and line never show, and macLinked is false.
    val application = context.applicationContext as? RelayApplication
    val imports = application?.imports
    val importState = imports?.state?.collectAsState()
    val importTap = application?.let { rememberImportTap(it) }
    val glassesStatus = application?.glasses?.status?.collectAsState()
    // A missing status counts as unlinked; only an explicit connected == true enables import.
    val macLinked = glassesStatus?.value?.connected == true
    Box(Modifier.fillMaxWidth()) {
        if (extraContent != null)
            // With the ⋯ the end padding is 44 + 8 = 52dp; without it, 8dp.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    // in from the right past the ⋯ when it shows
                    .padding(end = (if (onMenuAction != null) 44.dp else 0.dp) + 8.dp, top = 4.dp)
            ) { extraContent() }
        // Without onMenuAction there is no ⋯ at all, so the import and reconnect items are
        // unreachable too.
        if (onMenuAction != null) {
            // the ⋯ opens the chat menu
            var chatMenu by remember { mutableStateOf(false) }
            // Read here because the semantics block and tapClickable are not composable and cannot
            // call stringResource.
            val moreDesc = stringResource(R.string.conversation_more)
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(end = 8.dp, top = 4.dp)
                    .size(44.dp)
                    .tapClickable(
                        "home.menu",
                        ControlKind.SET,
                        desc = moreDesc,
                        role = Role.Button,
                        onTap = { chatMenu = true },
                    ).semantics { contentDescription = moreDesc },
                contentAlignment = Alignment.Center,
            ) {
                // No description here, since the surrounding Box's semantics already carry
                // moreDesc and a second one would be announced twice.
                Icon(
                    imageVector = Icons.Outlined.MoreHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.ink,
                )
                // Declared inside the 44dp Box so the menu anchors to the ⋯.
                DropdownMenu(
                    expanded = chatMenu,
                    onDismissRequest = { chatMenu = false },
                    containerColor = Palette.raised,
                ) {
                    // The label names the next state: while compact it offers expand, and
                    // onMenuAction gets !compact, the new value. Each item clears chatMenu before
                    // running its action so the menu closes.
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(
                                    if (compact) R.string.conversation_expand else R.string.conversation_compact
                                ),
                                color = Palette.ink,
                            )
                        },
                        onClick = {
                            chatMenu = false
                            onMenuAction(!compact)
                        },
                    )
                    // importing needs the glasses linked and no import already showing
                    if (application != null && importTap != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.conversation_import), color = Palette.ink) },
                            enabled = macLinked && importState?.value == null,
                            onClick = {
                                chatMenu = false
                                importTap()
                            },
                        )
                    }
                    // Reconnect is offered only when the caller passes a retry action.
                    if (onStatusRetry != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.conversation_reconnect), color = Palette.ink) },
                            onClick = {
                                chatMenu = false
                                onStatusRetry()
                            },
                        )
                    }
                }
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            FaceMark(Modifier.height(16.dp))
            Text(
                name,
                style = RelayType.rowTitle,
                color = Palette.ink
            )
            // null while the Mac's queue has nothing to report
            val status = HeaderStatus(work, listening, onStatusTap, onStatusRetry)
            // The reaching caption shows only when showStatus is set and HeaderStatus produced
            // nothing.
            AnimatedVisibility(
                visible = showStatus && status == null,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Text(
                    stringResource(R.string.conversation_reaching),
                    style = RelayType.caption,
                    color = Palette.inkSoft,
                )
            }
            if (showImport) {
                // A null import state hides the line; dismissing clears it through the same
                // imports holder.
                importState?.value?.let { s ->
                    ImportLine(s) { application?.imports?.dismiss() }
                }
            }
        }
    }
}
