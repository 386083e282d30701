package glass.relay.app.ui

import androidx.compose.ui.text.TextStyle

/**
 * Text fit policy: scale text down only when the measured width is larger than
 * the available width, never below the given minimum scale. Never grows.
 */
class Fit private constructor(val scale: Float, val fits: Boolean) {

    companion object {
        fun of(width: Int, maxWidth: Int, minimumScale: Float): Fit = when {
            // Unbounded width, text that already fits, or a non-positive width keeps full size.
            maxWidth == Int.MAX_VALUE || width <= maxWidth || width <= 0 ->
                Fit(1f, true)
            else -> {
                // Scales 1% below an exact fit. For example, width 200 and maxWidth 150 give 0.75
                // × 0.99 = 0.7425.
                val scale = (maxWidth.toFloat() / width) * 0.99f
                // Below the minimum, the minimum is used with fits = false, so the text still
                // overflows.
                if (scale >= minimumScale) Fit(scale, true) else Fit(minimumScale, false)
            }
        }
    }

    fun style(style: TextStyle): TextStyle =
        if (scale >= 1f) style else style.copy(fontSize = style.fontSize * scale)
}
