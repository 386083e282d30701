/*
 * Draws the top bar of the first-conversation screen: an optional back control on the left, a
 * centred single-line title, and one status line beneath it. The status line shows one of three
 * things. In text mode without hands-free it shows a reason text from MeetVoiceRule. When voice is
 * active it shows listening or speaking, optionally with a live dot. Otherwise it shows a
 * tap-to-talk prompt. The tappable status text and the tap-to-talk prompt both call the same
 * onTalk callback, while the back control calls onBack.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.meet.FirstConversation
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetVoiceRule
import glass.relay.bridge.steer.ControlKind

// The Header composable: the top bar with the back control, the title,
// and the status or talk prompt.
@Composable
private fun Header(
    title: String,
    conversation: FirstConversation,
    handsFree: Boolean,
    showLiveDot: Boolean,
    voiceActive: Boolean,
    isSpeaking: Boolean,
    onTalk: () -> Unit,
    showBack: Boolean = false,
    backDisabled: Boolean = false,
    onBack: () -> Unit = {},
) {
    // The Row has three slots, 44dp on the left, a weighted column and a 44dp spacer on the right,
    // so the title stays centred on the full width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This slot keeps its 44dp size even when showBack is false, so hiding the back control
        // never shifts the title sideways.
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            if (showBack) {
                // Back control: GO intent; dimmed and disabled when backDisabled.
                val backLabel = stringResource(R.string.meet_back)
                // The label is set on this clickable box as both the tapClickable label and its
                // contentDescription, so the control is announced once by its text rather than
                // through the icon.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .tapClickable(
                            "meet.back",
                            ControlKind.GO,
                            enabled = !backDisabled,
                            label = backLabel,
                            role = Role.Button,
                            onClick = onBack,
                        )
                        .semantics(mergeDescendants = false) { contentDescription = backLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has a null description because its parent already carries the
                    // label. The 0.35 alpha is the only visual sign that tapClickable received
                    // enabled = false.
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .alpha(if (backDisabled) 0.35f else 1f),
                        tint = Palette.ink,
                    )
                }
            }
        }
        // weight(1f) gives the column all the width left after the two fixed 44dp slots.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // maxLines = 1 stops a long title from wrapping and changing the header height. The
            // heading semantics mark it as the screen's heading for accessibility services.
            Text(
                text = title,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                color = Palette.ink,
                maxLines = 1,
                style = RelayType.rowTitle,
            )
            // one status slot on the mono-meta tone below the title.
            Box(modifier = Modifier.heightIn(min = 20.dp), contentAlignment = Alignment.Center) {
                // The order of the branches matters. Text mode shows its reason only when
                // handsFree is false. In text mode with handsFree, control falls through to the
                // voiceActive check or to the tap-to-talk prompt.
                if (conversation.mode == MeetMode.TEXT && !handsFree) {
                    val reason = conversation.textReason
                    // The same reason drives both whether the status can be tapped and which
                    // status string is shown.
                    val opensVoice = MeetVoiceRule.statusOpensVoice(reason)
                    // statusKey maps the reason to a key, and meetStatus resolves that key to the
                    // text displayed.
                    val statusText = meetStatus(MeetVoiceRule.statusKey(reason))
                    // When opensVoice is true, the status text becomes a CONSENT control that
                    // calls onTalk, like the tap-to-talk prompt. When it is false, the plain
                    // Modifier leaves the text non-interactive.
                    Text(
                        text = statusText,
                        modifier = if (opensVoice) Modifier.tapClickable(
                            token = "meet.header.speaking",
                            kind = ControlKind.CONSENT,
                            role = Role.Button,
                            onClick = onTalk,
                        ) else Modifier,
                        color = Palette.inkMid,
                        maxLines = 1,
                        style = RelayType.meta,
                    )
                } else if (voiceActive) {
                    // listening / speaking while voice is active, with the live dot
                    // when showLiveDot is set.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The dot is added only when showLiveDot is set. Otherwise the row holds
                        // only the status text.
                        if (showLiveDot) {
                            LiveDot(visible = true)
                        }
                        // isSpeaking selects the speaking string. Any other state while voice is
                        // active reads as listening.
                        val statusRes =
                            if (isSpeaking) R.string.meet_speaking else R.string.meet_listening
                        Text(
                            text = stringResource(statusRes),
                            color = Palette.inkMid,
                            style = RelayType.meta,
                        )
                    }
                } else {
                    // "tap to talk" prompt.
                    Row(
                        modifier = Modifier.tapClickable(
                            token = "meet.talk",
                            kind = ControlKind.CONSENT,
                            role = Role.Button,
                            onClick = onTalk,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The 12dp mic icon is decorative with a null description, and the Text
                        // beside it supplies the readable prompt.
                        Icon(
                            imageVector = Icons.Outlined.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = Palette.inkMid,
                        )
                        Text(
                            text = stringResource(R.string.meet_tap_to_talk),
                            color = Palette.inkMid,
                            style = RelayType.meta,
                        )
                    }
                }
            }
        }
        // This mirrors the left 44dp slot so the weighted title column is centred between two
        // equal widths.
        Spacer(modifier = Modifier.size(44.dp))
    }
}
