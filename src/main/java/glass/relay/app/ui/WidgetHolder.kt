package glass.relay.app.ui

import android.os.Handler
import android.os.SystemClock
import android.webkit.WebView
import glass.relay.bridge.conversation.WidgetBridge
import glass.relay.bridge.conversation.WidgetVersion
import org.json.JSONObject

/**
 * Holds the state of one embedded widget document: the raw calls it sends
 * (`received`), the height it reports (`measure`), and whether it is gone.
 */
class WidgetHolder(val main: Handler) {
    /** Filters the document's asks before they reach `onAsk`. */
    val bridge = WidgetBridge()

    var profile: String? = null
    @Volatile
    var state: String? = null
    @Volatile
    var data: JSONObject = JSONObject()
    @Volatile
    var origin: String? = null
    @Volatile
    var version: WidgetVersion? = null
    var source: String? = null
    var listening: String? = null
    var drawnHeight = 0.0
    /** Uptime of the last growth-triggered measure, for the 250 ms throttle. */
    private var lastGrowthMeasure = 0L
    /** Once set, no more asks or heights are delivered. */
    var gone = false

    var onAsk: (WidgetBridge.Ask) -> Unit = {}
    var onHeight: (Double) -> Unit = {}
    var onFailure: () -> Unit = {}

    private companion object {
        // Page height, rounded up to whole pixels.
        const val MEASURE =
            "(function(){return Math.ceil(document.documentElement.getBoundingClientRect().height);})()"
        // Same, but -1 while the page's fonts are still loading.
        const val MEASURE_AFTER_FONTS =
            "(function(){if(document.fonts&&document.fonts.status!=='loaded')return -1;" +
                "return Math.ceil(document.documentElement.getBoundingClientRect().height);})()"
    }

    /**
     * The document's raw call. Unreadable JSON is dropped; everything else
     * goes through the bridge, and only admitted asks reach `onAsk`.
     */
    fun received(json: String) {
        if (gone) return
        val ask = WidgetBridge.read(json) ?: return
        bridge.admit(ask, SystemClock.uptimeMillis())?.let(onAsk)
    }

    /** Measure, and report the height only if the holder is still live. */
    fun measure(view: WebView, afterFonts: Boolean = false) {
        if (gone) return
        view.evaluateJavascript(if (afterFonts) MEASURE_AFTER_FONTS else MEASURE) { raw ->
            val value = raw?.trim('"')?.toDoubleOrNull() ?: return@evaluateJavascript
            // The font-aware script returns -1 while fonts load, so that reading is dropped and a
            // later measure reports. Gone is rechecked because the result arrives later, possibly
            // after the holder was retired.
            if (!(value < 0) && !gone) onHeight(value)
        }
    }

    /** Schedules one measure per delay on the main handler. */
    fun measureSoon(view: WebView, delays: List<Long>, afterFonts: Boolean = false) {
        // Each delay posts its own measure, and an empty list schedules none. Gone is checked when
        // each measure runs.
        delays.forEach { delay -> main.postDelayed({ measure(view, afterFonts) }, delay) }
    }

    /**
     * Re-measures when the page can still scroll down while the drawn
     * height is below 560, at most once every 250 ms.
     */
    fun grewPastFrame(view: WebView) {
        if (gone || drawnHeight >= 560.0 || !view.canScrollVertically(1)) return
        val now = SystemClock.uptimeMillis()
        // For example, with the last measure at 1000 ms, a call at 1200 is skipped and one at 1250
        // proceeds.
        if (now - lastGrowthMeasure < 250) return
        // Stamped before measuring, so the window counts from the request, not the async result.
        lastGrowthMeasure = now
        measure(view)
    }
}
