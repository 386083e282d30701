package glass.relay.app.telemetry

/** StrictMode reporting hook; installs nothing. */
object DevGuards {

    /**
     * The body is empty. Calling this, any number of times, changes nothing.
     */
    fun install() {
    }
}
