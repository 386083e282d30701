package glass.relay.bridge.steer

/**
 * The registry of what is on screen right now.
 *
 * Keyed by an object the registrar owns, not by id.
 */
object SteerControls {

    private val lock = Any()
    /**
     * LinkedHashMap keeps insertion order, so snapshots list controls in registration order;
     * registering an existing key again replaces the control but keeps its place.
     */
    private val controls = LinkedHashMap<Any, SteerControl>()

    fun register(key: Any, control: SteerControl) {
        synchronized(lock) { controls[key] = control }
    }

    /** Keyed by the same object that registered. */
    fun unregister(key: Any) {
        synchronized(lock) { controls.remove(key) }
    }

    /** A copy, so the caller works against a stable list. */
    fun snapshot(): List<SteerControl> = synchronized(lock) { controls.values.toList() }

    fun clear() = synchronized(lock) { controls.clear() }
}
