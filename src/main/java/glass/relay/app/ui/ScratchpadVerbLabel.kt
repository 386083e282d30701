package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import glass.relay.app.R
import glass.relay.bridge.life.ScratchpadCommand

/**
 * The wording of the pad's primary action button: make app for
 * [ScratchpadCommand.App], make real otherwise.
 */
@Composable
internal fun RowScope.ScratchpadVerbLabel(verb: ScratchpadCommand) {
    // Every command other than App falls back to the make-real wording.
    val text =
        if (verb == ScratchpadCommand.App) stringResource(R.string.pad_make_app)
        else stringResource(R.string.pad_make_real)
    Text(text = text, color = Palette.ink, style = RelayType.button)
}
