package glass.relay.app.steer

import android.view.View
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.steer.SteerBounds
import glass.relay.bridge.steer.SteerChip
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The already-laid-out steer state the overlay panels render, kept as plain data.
 */
object SteerOverlayState {
    /** The staged ring around [bounds]; [seq] is fresh on every update. */
    data class Ring(val bounds: SteerBounds, val window: View?, val pressing: Boolean, val top: String?, val seq: Int)
    /** The live step-chip payload; [seq] is fresh on every update, so a repeated step still counts as new. */
    data class Chip(val chip: SteerChip, val seq: Int)

    /**
     * One counter feeds both ring and chip, so seq keeps rising across both flows.
     */
    private var seq = 0
    private val ringNow = MutableStateFlow<Ring?>(null)
    private val chipNow = MutableStateFlow<Chip?>(null)
    val ring: StateFlow<Ring?> = ringNow
    val chip: StateFlow<Chip?> = chipNow

    /** The ink the overlay paints with; defaults to the light appearance's ink, forced opaque. */
    @Volatile var inkArgb: Int = Appearance.LIGHT.tokens.ink or 0xFF000000.toInt()
    /** Hook invoked when the overlay asks to stop the session. */
    @Volatile var onStop: (() -> Unit)? = null

    fun ring(bounds: SteerBounds, window: View?, pressing: Boolean, top: String?) {
        // The fresh seq keeps an identical ring from equalling the current value, which StateFlow
        // would otherwise drop as no change.
        ringNow.value = Ring(bounds, window, pressing, top, ++seq)
    }
    /**
     * Has the same effect as touched().
     */
    fun clearRing() { ringNow.value = null }
    fun chip(chip: SteerChip) { chipNow.value = Chip(chip, ++seq) }
    fun clearChip() { chipNow.value = null }
    /** A real touch arrived: the staged ring is stale, so clear it. */
    fun touched() { ringNow.value = null }
}
