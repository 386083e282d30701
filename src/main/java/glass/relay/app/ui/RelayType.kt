package glass.relay.app.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import glass.relay.bridge.design.TypeScale

/**
 * Android's type deck. One face (Instrument Sans), one size per role; weight carries rank.
 * Tracking comes from the shared [TypeScale] spec. [time] uses tabular figures so digits align.
 */
object RelayType {
    val time            = figures(style(12f))   // tabular figures
    val meta            = style(14f)
    val body            = style(16f)
    val rowTitle        = style(16f, 600)
    val button          = style(16f, 600)
    val headline        = style(17f, 600)
    val emptyLine       = style(17f, 500)
    val title           = style(28f, 500)
    val largeTitle      = style(34f, 500)
    val hero            = style(44f, 500)

    /**
     * Weight defaults to 400. Letter spacing comes from TypeScale for each size, so styles of
     * equal size always share the same tracking.
     */
    private fun style(size: Float, weight: Int = 400) = TextStyle(
        fontFamily    = InstrumentSans,
        fontWeight    = FontWeight(weight),
        fontSize      = size.sp,
        letterSpacing = TypeScale.trackingEm(size).em,
    )

    /**
     * Replaces any fontFeatureSettings already on the style; every other attribute is kept.
     */
    fun figures(style: TextStyle): TextStyle = style.copy(fontFeatureSettings = "tnum")
}
