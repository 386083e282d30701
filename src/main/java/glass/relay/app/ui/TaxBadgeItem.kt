/*
 * Wraps a single badge row for the text in Rows.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable

@Composable internal fun TaxBadgeItem(text: String) = Rows { TaxBadgeRow(text) }
