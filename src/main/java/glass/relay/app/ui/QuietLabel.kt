package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R

// Label of the quiet toggle: names the action that flips the current state.
internal class QuietLabel(private val quiet: Boolean) {
    @Composable
    operator fun invoke() {
        // When quiet is true this shows the "off" string, so the text names the next state rather
        // than the current one.
        Text(
            text = stringResource(
                if (quiet) R.string.conversation_quiet_off else R.string.conversation_quiet_on
            ),
            color = Palette.ink,
            style = RelayType.body,
        )
    }
}
