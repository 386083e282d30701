package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkJson

/**
 * An output offered in more than one form, to be shown side by side: as
 * pictures, as changed cells, or as changed sentences.
 */
data class OutputCompare(
    /** The kind of compare, as the server names it. */
    val kind: String? = null,
    /** Rendered pictures; two or more make a slider. */
    val pictures: List<String>? = null,
    /** Changed table cells. */
    val cells: List<Cell>? = null,
    /** Changed sentences of a text. */
    val sentences: List<Sentence>? = null,
) {
    /** Which compare form fits this output, or `null` when none does. */
    val shape: Shape?
        get() = when {
            (pictures?.size ?: 0) >= 2 -> Shape.Slider
            // Order sets precedence: two or more pictures win even when cells or sentences are
            // also present, and a single picture falls through to cells.
            !cells.isNullOrEmpty() -> Shape.Cells
            !sentences.isNullOrEmpty() -> Shape.Sentences
            else -> null
        }

    /** The changed [cell], matched case-insensitively; a missing sheet on either side matches any sheet. */
    fun changed(sheet: String?, cell: String): Cell? =
        (cells.orEmpty()).firstOrNull {
            // Both sides are uppercased, so "b2" finds "B2"; when several cells could match, the
            // first in list order wins.
            it.cell.uppercase() == cell.uppercase() && (it.sheet == null || sheet == null || it.sheet == sheet)
        }

    enum class Shape { Slider, Cells, Sentences }

    data class Cell(
        val sheet: String?,
        val cell: String,
        val a: String?,
        val b: String?,
    )

    data class Sentence(val page: Int?, val a: String?, val b: String?)

    companion object {
        internal fun read(j: WorkJson) = OutputCompare(
            kind = j.string("kind"),
            pictures = j.strings("pictures"),
            cells = j.objects("cells") { c -> Cell(c.string("sheet"), c.required("cell"), c.string("a"), c.string("b")) },
            sentences = j.objects("sentences") { s -> Sentence(s.int("page"), s.string("a"), s.string("b")) },
        )
    }
}
