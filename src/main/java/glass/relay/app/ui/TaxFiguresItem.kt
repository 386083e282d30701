/*
 * List item that passes the whole tax record to TaxFigures.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTax

@Composable internal fun TaxFiguresItem(tax: FinanceTax) = TaxFigures(tax)
