package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import glass.relay.app.R

// Label of the import item: shows progress text while a copy is running.
internal class ImportLabel(private val copying: Boolean, private val ink: Color) {
    @Composable
    operator fun invoke() {
        // The caller supplies the colour so that this label and DownloadIcon dim together when
        // import is unavailable.
        Text(
            text = stringResource(if (copying) R.string.import_running else R.string.import_menu),
            color = ink,
            style = RelayType.body,
        )
    }
}
