package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R

/**
 * An inline one-line notice, falling back to the unreadable-sheet message when there is none;
 * reports itself noticed after a few seconds.
 */
private class NoticeItem(
    private val notice: Pair<Int, String>?,
    private val onNoticed: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The resource id is formatted with the one string argument. A null notice shows the
        // unreadable-sheet text instead.
        val text = notice?.let { stringResource(it.first, it.second) }
            ?: stringResource(R.string.store_sheet_unreadable)
        Text(
            text = text,
            style = RelayType.body,
            color = Palette.inkMid,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // Keyed on the text, so a new message restarts the timer. Leaving composition cancels it.
        // The fallback text is reported too.
        LaunchedEffect(text) {
            dismissNoticeAfterDelay(onNoticed)
        }
    }
}
