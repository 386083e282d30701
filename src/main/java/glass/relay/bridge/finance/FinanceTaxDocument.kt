/*
 * Builds one tax document from decoded fields. Kind and status are passed through
 * FinanceFormat.word, and the status word is matched against a fixed set.
 */
package glass.relay.bridge.finance

/** One received tax document: its kind, read status, date, and why it was refused (if so). */
data class FinanceTaxDocument(
    val id: String,
    val kind: String,
    val status: Status,
    val at: String?,
    val why: String?,
) {

    /** How reading the document went. */
    enum class Status { Read, NeedsReview, Refused, Unknown }

    /**
     * True only for the exact kind "receipt". A missing kind decodes to "", so it is false.
     */
    val isReceipt: Boolean get() = kind == "receipt"

    override fun toString(): String =
        "FinanceTaxDocument(id=$id, kind=$kind, status=$status$at, why=$why)"

    companion object {
        /**
         * Returns null only when the id lookup gives null. A missing kind becomes "", and a
         * missing or unlisted status (for example "pending") becomes Unknown.
         */
        fun decode(c: FinanceFields): FinanceTaxDocument? {
            val id = c.string("") ?: return null
            return FinanceTaxDocument(
                id = id,
                kind = FinanceFormat.word(c.string("kind")) ?: "",
                status = when (FinanceFormat.word(c.string("status"))) {
                    "read" -> Status.Read
                    "needsreview" -> Status.NeedsReview
                    "refused" -> Status.Refused
                    else -> Status.Unknown
                },
                at = c.string(""),
                why = c.string("why"),
            )
        }
    }
}
