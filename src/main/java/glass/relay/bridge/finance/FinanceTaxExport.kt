package glass.relay.bridge.finance

import java.util.Locale

import org.json.JSONObject

/** A finished tax export: the CSV body, the file name it arrives as, and its row count. */
data class FinanceTaxExport(
    val fileName: String,
    val csv: String,
    val rows: Int?,
) {
    companion object {

        fun decode(r: FinanceResult): FinanceTaxExport? {
            if (!r.ok) return null
            val j = r.result as? JSONObject ?: return null
            val csv = (j.opt("csv") as? String)?.takeIf { it.isNotEmpty() } ?: return null
            val rows = (j.opt("rows") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0 }?.toInt()
            return FinanceTaxExport(safeName(j.opt("filename") as? String), csv, rows)
        }

        /**
         * A file name kept to letters, digits, '-', '_', '.' and spaces, always
         * ending in .csv; "relay-expenses" stands in when nothing is left.
         */
        fun safeName(raw: String?): String {
            val last = (raw ?: "").split(*charArrayOf()).last()
            var name = last.filter { it.isLetterOrDigit() || it in "-_. " }.trim(*charArrayOf())
            if (name.isEmpty()) name = "relay-expenses"
            return if (name.lowercase(Locale.ROOT).endsWith(".csv")) name else "$name.csv"
        }
    }
}
