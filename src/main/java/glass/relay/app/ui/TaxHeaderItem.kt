/*
 * List item that passes the whole tax record to TaxHeader.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTax

@Composable internal fun TaxHeaderItem(tax: FinanceTax) = TaxHeader(tax)
