package glass.relay.app.steer

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * One overlay window: a panel window attached to the activity's window. A non-touchable panel
 * covers the whole screen and lets every touch through; a touchable one wraps its content at the
 * top centre.
 */
class SteerPanel(
    private val activity: ComponentActivity,
    private val touchable: Boolean,
) {
    private var shown: ComposeView? = null

    /** Add the panel's window (idempotent: replaces). [over]'s root window token anchors the panel;
     *  without a token nothing is shown. */
    fun show(over: View, content: @Composable () -> Unit) {
        hide()
        // The old panel is already removed here, so a missing token leaves no panel shown.
        val token = over.rootView.windowToken ?: return
        val panel = ComposeView(activity)
        // The panel lives in its own window: wire the activity's lifecycle/state owners onto it directly.
        panel.setViewTreeLifecycleOwner(activity)
        panel.setViewTreeSavedStateRegistryOwner(activity)
        panel.setViewTreeViewModelStoreOwner(activity)
        panel.setContent(content)
        if (touchable) {
            // A touch outside the panel is reported, never consumed (returns false).
            panel.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) SteerFront.touched()
                false
            }
        }
        // When touchable, outside touches reach the windows behind and still arrive as
        // ACTION_OUTSIDE; otherwise every touch passes through. Neither kind takes focus, so keys
        // stay with the activity.
        val flags =
            (if (touchable) WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        val size = if (touchable) WindowManager.LayoutParams.WRAP_CONTENT else
            WindowManager.LayoutParams.MATCH_PARENT
        val lp =
            WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                flags,
                PixelFormat.TRANSLUCENT,
            )
        lp.token = token
        lp.gravity = if (touchable) Gravity.CENTER_HORIZONTAL or Gravity.TOP else Gravity.TOP or Gravity.START
        // Lets the full-screen panel extend under the display cutout.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // addView can throw, e.g. when the token's window is gone; shown is set only on success,
        // so hide never removes a window that was never added.
        runCatching { activity.windowManager.addView(panel, lp) }
            .onSuccess { shown = panel }
    }

    /** Remove the window (idempotent). */
    fun hide() {
        val panel = shown ?: return
        // Cleared before removal, so a failing remove still leaves the panel counted as hidden.
        shown = null
        runCatching { activity.windowManager.removeViewImmediate(panel) }
    }
}
