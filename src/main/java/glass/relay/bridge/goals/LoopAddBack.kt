package glass.relay.bridge.goals

import java.text.NumberFormat
import java.util.Locale

/**
 * How often an add-back is actually spent: a share of restored against deleted,
 * or one of two states that carry no share.
 */
sealed class LoopAddBack {
    /** [percent] formats [share] as a whole percentage. */
    data class Share(val restored: Int, val deleted: Int, val share: Double) : LoopAddBack() {
        fun percent(locale: Locale = Locale.getDefault()): String {
            // The share is a fraction, and the percent format multiplies it by 100. With the
            // default half-even rounding, 0.375 becomes "38%". Where the sign and spacing go
            // depends on the locale.
            val format = NumberFormat.getPercentInstance(locale)
            format.maximumFractionDigits = 0
            return format.format(share)
        }
    }

    /** Outcomes were not counted, so there is no share. */
    data object Uncounted : LoopAddBack()

    /** Nothing was deleted, so there is no share. */
    data object NoneDeleted : LoopAddBack()
}
