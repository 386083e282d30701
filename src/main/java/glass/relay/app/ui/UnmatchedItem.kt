/*
 * Shows the unmatched count n as a lazy list item by placing UnmatchedLine inside Rows.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale

@Composable
internal fun LazyItemScope.UnmatchedItem(
    n: Int,
    locale: Locale,
) {
    Rows { UnmatchedLine(n, locale) }
}
