/*
 * Passes the deductions to TaxDeductions with the currency taken from the tax record.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.finance.FinanceTax

@Composable
internal fun TaxDeductionsItem(deductions: FinanceTax.Deductions, tax: FinanceTax) =
    TaxDeductions(deductions, tax.currency)
