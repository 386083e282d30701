/*
 * Shows a note saying when the data was last updated, formatting the at timestamp against now in
 * the given locale.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFormat
import java.util.Locale

/**
 * The moves page's updated-time note.
 */
class MovesPageItem(
    private val at: Long,
    private val locale: Locale,
    private val now: Long,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // clockOrDay builds its text from at, locale and now, and that text fills the
        // finance_updated string's placeholder.
        Note(stringResource(R.string.finance_updated, FinanceFormat.clockOrDay(at, locale, now)))
    }
}
