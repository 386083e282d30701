package glass.relay.bridge.fitness

import java.util.Locale

/**
 * One scan rendered into ready-to-draw poster words — [of] lifts the report's
 * headline (body score, or the facescan's overall + potential), its area or
 * region rows, and the body fat out of the shared model.
 */
data class ScanPosterContent(
    val kind: FitnessScan.Kind,
    /** headline number; null = the scan carried no score read */
    val score: Int?,
    val word: String?,
    /** the body fat; null unless the body report carries a positive value */
    val bodyFat: Double?,
    /** facescan potential (null when not above the overall, and for a body scan) */
    val potential: Int?,
    /** the lead rows — body regions or facescan areas, capped for the canvas */
    val rows: List<Row>,
    /** rows cut by the cap — "+N more" */
    val more: Int,
    val atMs: Long,
) {
    /**
     * The tone comes from ScanBand.tone on the same score.
     */
    data class Row(val title: String, val score: Int, val tone: Int)

    companion object {
        /** The lead rows a poster shows before collapsing into "+N more". */
        const val MAX_ROWS = 5

        fun of(scan: FitnessScan, locale: Locale = Locale.getDefault()): ScanPosterContent {
            val body = scan.body
            val face = scan.face
            // When a scan carries both reports, the body report wins and face areas are ignored.
            val all: List<Row> = when {
                // Groups that are unscored or have a null score are dropped and never count toward
                // the "+N more" total.
                body != null -> body.groups.mapNotNull {
                    val s = it.score
                    if (it.scored && s != null) Row(it.title(locale), s, ScanBand.tone(s)) else null
                }
                face != null -> face.areas.map { Row(it.title, it.score, ScanBand.tone(it.score)) }
                else -> emptyList()
            }
            // With eight rows, five are shown and more is 3. With three rows, all show and more is
            // 0.
            return ScanPosterContent(
                kind = scan.kind,
                score = scan.score,
                word = scan.band,
                bodyFat = body?.bodyFat?.takeIf { it > 0.0 },
                potential = if (body == null && face != null && face.potential > face.overall) face.potential else null,
                rows = all.take(MAX_ROWS),
                more = (all.size - MAX_ROWS).coerceAtLeast(0),
                atMs = scan.atMs,
            )
        }
    }
}
