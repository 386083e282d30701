package glass.relay.bridge.glasses

interface GlassesMicStream {
    /**
     * Default streams never yield and report no refusal.
     */
    val yielding: Boolean get() = false
    val refusal: GlassesMicRefusal? get() = null

    // Subscribes a call-refusal signal. Default: no signal, never refuses.
    fun watchCallRefusal(watcher: (Boolean) -> Unit) {}
    /**
     * Polled form of the call-refusal signal.
     */
    fun callRefused(): Boolean = false

    fun connected(): Boolean
    // Hands each mic block to [sink] until stop() and returns true; returns false when the
    // glasses can't stream right now.
    fun start(sink: (ShortArray) -> Unit): Boolean
    fun stop()
    // Forced teardown; both default to stop().
    fun clear() = stop()
    fun release() = stop()
}
