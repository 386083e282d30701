/*
 * Renders a single-row notice for a voice turn that ended with a given Sentence: an error icon,
 * the localized text for that sentence, and a close button. The private words extension maps each
 * Sentence value to its string resource. The notice keeps no state of its own; tapping close only
 * invokes onDismiss, so the caller decides when it disappears.
 */
package glass.relay.app.ui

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackError
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.voice.VoiceTurnEnd

/**
 * Shows the sentence for a finished voice turn next to an error icon, with a button to dismiss it.
 */
@Composable
fun VoiceNotice(sentence: VoiceTurnEnd.Sentence, onDismiss: () -> Unit) {
    // Passes the key "home.notice" to TrackError each time this composable runs.
    TrackError("home.notice")

    // The dismiss string is resolved once and used both as the tap label and as the accessibility
    // description, so the two always match.
    val dismiss = stringResource(R.string.voice_notice_dismiss)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This icon is decorative, so it has a null description; the sentence text carries the
        // meaning.
        Icon(
            Icons.Outlined.ErrorOutline,
            contentDescription = null,
            tint = Palette.live,
            modifier = Modifier.size(17.dp),
        )
        // weight(1f) gives the text all width left after the 17dp icon and the 44dp box, so long
        // sentences wrap instead of pushing the close button off the row.
        Text(
            text = sentence.words(),
            modifier = Modifier.weight(1f),
            color = Palette.live,
            style = RelayType.body,
        )
        // The 44dp box makes the touch target much larger than the 13dp close glyph and matches
        // the row's minimum height.
        Box(
            modifier = Modifier
                .size(44.dp)
                .tapClickable(
                    "chat.voice_notice.dismiss",
                    ControlKind.SET,
                    label = dismiss,
                    role = Role.Button,
                    onClick = { onDismiss() },
                )
                .semantics(mergeDescendants = false) { contentDescription = dismiss },
            contentAlignment = Alignment.Center,
        ) {
            // This icon has a null description because the enclosing box already sets it.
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
 * Resolves the string resource for each sentence.
 */
@Composable
private fun VoiceTurnEnd.Sentence.words(): String = stringResource(
    when (this) {
        // The when has no else branch, so it compiles only while these four branches cover every
        // Sentence value.
        VoiceTurnEnd.Sentence.LONG_WHILE -> R.string.voice_end_long_while
        VoiceTurnEnd.Sentence.ANOTHER_APP -> R.string.voice_end_another_app
        VoiceTurnEnd.Sentence.OUT_OF_RANGE -> R.string.voice_end_out_of_range
        VoiceTurnEnd.Sentence.TAP_TALK_AGAIN -> R.string.voice_end_tap_talk_again
    },
)
