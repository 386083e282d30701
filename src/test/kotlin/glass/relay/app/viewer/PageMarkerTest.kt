/*
 * Checks that a mark made on a game page carries the time at which marking began. The test builds
 * a WebView that is never laid out and advances the Robolectric main looper 12.34 s. It then
 * switches marking on and taps down and up at one point, and reads the stage's place time and the
 * anchor handed to onMark.
 */
package glass.relay.app.viewer

import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import glass.relay.bridge.work.WorkAnchor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Marking a game: the page keeps running, so a mark says when marking began. */
@RunWith(RobolectricTestRunner::class)
class PageMarkerTest {
    @Test
    fun aGamesMarkCarriesTheTimeMarkingFrozeAt() {
        val web = WebView(ApplicationProvider.getApplicationContext())
        // A 1000 × 2000 view; it is never laid out in a window here.
        web.right = 1000
        web.bottom = 2000
        val stage = ViewerStage()
        var marked: WorkAnchor? = null
        // onMark is the only way the test sees the anchor, and its second argument is ignored.
        stage.onMark = { anchor, _ -> marked = anchor }
        val marker = PageMarker(web, stage, game = true)

        // Advancing the paused main looper moves its clock 12,340 ms, which the test expects back
        // as 12.34 in stage.place.time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12_340))
        marker.setMarking(true)
        // MotionEvent coordinates are in pixels, so scaling by density puts the tap at the same
        // point on any test display.
        val density = web.resources.displayMetrics.density
        marker.touched(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f * density, 100f * density, 0))
        marker.touched(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f * density, 100f * density, 0))

        assertEquals(12.34, stage.place.time!!, 1e-9)
        assertEquals("area", marked!!.kind)
        // The anchor's time is 12.3, not 12.34: the test expects it to one decimal place, while
        // the stage keeps the full value.
        assertEquals(12.3, marked!!.at!!, 1e-9)
    }
}
