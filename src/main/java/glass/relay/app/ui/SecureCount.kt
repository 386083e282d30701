package glass.relay.app.ui

import android.view.Window
import android.view.WindowManager

/**
 * Reference-counted [FLAG_SECURE][android.view.WindowManager.LayoutParams.FLAG_SECURE]
 * for view screens that shouldn't land in recents or be screen-snapped. Several can be
 * open at once: acquiring twice then releasing once keeps the flag, and the flag clears
 * on the last release.
 */
internal object SecureCount {
    /**
     * Strong keys: a window stays held here until its count drops back to zero.
     */
    private val held = HashMap<Window, Int>()

    fun acquire(window: Window) {
        val count = held[window] ?: 0
        if (count == 0) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        held[window] = count + 1
    }

    fun release(window: Window) {
        // Releasing an unheld window gives -1, which takes the clear branch.
        val remaining = (held[window] ?: 0) - 1
        if (remaining <= 0) {
            held.remove(window)
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            held[window] = remaining
        }
    }
}
