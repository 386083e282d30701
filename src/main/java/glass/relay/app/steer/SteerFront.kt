package glass.relay.app.steer

/** Whether Relay is the screen in front, and when the steering overlay was last touched. */
object SteerFront {
    /** When the app last went behind, `null` while it is in front. `@Volatile` — written and read on
     *  different threads. */
    @Volatile
    var leftAtMs: Long? = null
        /**
         * Written only by wentBehind and cameToFront.
         */
        private set

    /** When a touch was last recorded. */
    @Volatile
    var touchedAtMs: Long? = null
        /**
         * Written only by touched.
         */
        private set

    /** Called each time the app goes behind. */
    @Volatile
    var onLeft: (() -> Unit)? = null

    /** Records a touch and passes it on to the overlay. */
    fun touched(nowMs: Long = System.currentTimeMillis()) {
        touchedAtMs = nowMs
        SteerOverlayState.touched()
    }

    /** The app is in front again. */
    fun cameToFront() {
        leftAtMs = null
    }

    /** Records when the app went behind and runs [onLeft]. */
    fun wentBehind(nowMs: Long = System.currentTimeMillis()) {
        leftAtMs = nowMs
        // Runs on the caller's thread after leftAtMs is set, so the callback already sees the new
        // time.
        onLeft?.invoke()
    }
}
