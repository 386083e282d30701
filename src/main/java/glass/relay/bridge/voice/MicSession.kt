package glass.relay.bridge.voice

/** Audio side effects of a change in who holds the mic. */
interface MicSession {
    /**
     * Called only on a change to a holder other than Nobody, under MicOwner's lock.
     */
    fun activate(holder: MicHolder)
    fun deactivate()
}
