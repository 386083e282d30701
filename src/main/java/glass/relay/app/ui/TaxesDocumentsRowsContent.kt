/*
 * Lists the tax's documents, each with a date, a reason and a status pill. If photos are offered,
 * it then adds one tappable row per FinanceTaxUpload kind. Tapping an upload row stores that kind
 * in the caller's adding state. One running index is passed to Divided across both groups, so the
 * count carries on from documents into uploads.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceFormat
import glass.relay.bridge.finance.FinanceStatePill
import glass.relay.bridge.finance.FinanceTax
import glass.relay.bridge.finance.FinanceTaxDocument
import glass.relay.bridge.finance.FinanceTaxUpload
import glass.relay.bridge.steer.ControlKind
import java.util.Locale

internal class TaxesDocumentsRowsContent(
    private val tax: FinanceTax,
    private val locale: Locale,
    private val adding: MutableState<FinanceTaxUpload?>,
) {
    @Composable
    operator fun invoke() {
        // Row index shared by document rows and upload rows
        var index = 0
        tax.documents.forEach { d ->
            Divided(index++)
            val date = FinanceFormat.dayOrInstant(d.at, locale)
            // Null parts are dropped: a date and a reason give "date · why", either one alone is
            // used as is, and neither gives null, so the row has no subtitle.
            val meta = listOfNotNull(date, d.why).joinToString(" · ").takeIf { it.isNotEmpty() }
            val state = when (d.status) {
                FinanceTaxDocument.Status.Read -> FinanceStatePill.On to stringResource(R.string.finance_doc_read)
                FinanceTaxDocument.Status.NeedsReview -> FinanceStatePill.Off to stringResource(R.string.finance_doc_needs_look)
                FinanceTaxDocument.Status.Refused -> FinanceStatePill.Off to stringResource(R.string.finance_move_refused)
                // An unknown status shows no pill.
                FinanceTaxDocument.Status.Unknown -> null
            }
            LineRow(
                icon = if (d.isReceipt) Icons.Outlined.ReceiptLong else Icons.Outlined.Description,
                title = docTitle(d.kind), subtitle = meta, pill = state,
            )
        }
        if (tax.offersPhotos) FinanceTaxUpload.entries.forEach { kind ->
            Divided(index++)
            LineRow(
                icon = if (kind == FinanceTaxUpload.Receipt) Icons.Outlined.ReceiptLong else Icons.Outlined.Description,
                title = uploadTitle(kind), testTag = "finance.tax.upload",
                control = ControlKind.GO, thread = kind.name.lowercase(),
                onClick = remember(kind.ordinal) { { adding.value = kind } },
            )
        }
    }
}
