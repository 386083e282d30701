package glass.relay.bridge.fitness

import java.util.Locale

/**
 * The overall score this scan carries (body first, else face), or null when neither report has a
 * positive one.
 */
val FitnessScan.score: Int?
    get() = body?.overall?.takeIf { it > 0 } ?: face?.overall?.takeIf { it > 0 }

/**
 * The band for this scan, resolved by [ScanBand] from the reports' own band label and the score; null when
 * there is no score.
 */
val FitnessScan.band: String?
    get() = score?.let { ScanBand.band(body?.overallBand ?: face?.overallBand, it, kind) }

/**
 * A readable title for a body category: the raw wire [group] with underscores as spaces and the first
 * character title-cased (e.g. "body_composition" → "Body composition").
 */
fun FitnessBodyGroup.title(locale: Locale = Locale.getDefault()): String =
    group.replace('_', ' ').replaceFirstChar { it.titlecase(locale) }

/** The scan's attachment ids (`att_…`). */
val FitnessScan.photoIds: List<String> get() = photos.filter { it.startsWith("att_") }
