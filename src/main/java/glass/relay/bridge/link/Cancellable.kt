package glass.relay.bridge.link

/** A cancellable handle for asynchronous work. */
fun interface Cancellable {
    /** Aborts the in-flight work. */
    fun cancel()
}
