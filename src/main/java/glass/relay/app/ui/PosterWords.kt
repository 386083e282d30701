package glass.relay.app.ui

import android.content.Context
import android.text.format.DateFormat
import glass.relay.app.R
import glass.relay.bridge.fitness.FitnessScan
import glass.relay.bridge.fitness.ScanPosterContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The words on a scan poster: the heading (face or body plus the
 * capture's calendar date) and the line (body composition when the scan
 * carries one, otherwise the potential the scan could reach).
 */
class PosterWords(val heading: String, val line: String?, val more: (left: Int) -> String) {
  companion object {
    fun of(context: Context, scan: FitnessScan, locale: Locale = Locale.getDefault()): PosterWords {
      val content = ScanPosterContent.of(scan, locale)
      val kind = context.getString(
        if (content.kind == FitnessScan.Kind.Body) R.string.fitness_body_scan else R.string.fitness_face,
      )
      // The best month-and-day pattern for the locale, so the heading has no year or time and
      // follows local order.
      val date = SimpleDateFormat(
        DateFormat.getBestDateTimePattern(locale, "MMMd"),
        locale,
      ).format(Date(content.atMs))
      return PosterWords(
        heading = "$kind · $date",
        line = bodyFatLine(context, content.bodyFat, locale)
          ?: content.potential?.let { context.getString(R.string.fitness_could_reach, it) },
        more = { left -> context.getString(R.string.fitness_poster_more, left) },
      )
    }
  }
}
