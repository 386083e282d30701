package glass.relay.bridge.voice

/**
 * The touchpad gesture that ends an answer.
 */
object TouchpadStop {
  const val PROVEN_KEY: String = "touchpad.reachedRelayAtMs"

  const val BECAUSE: String = "the touchpad was double-tapped"

  /** Stamp this, only if nothing was ever stamped here. */
  fun prove(atMs: Long, store: Store) {
    // The first stamp wins, so later calls never move the stored time.
    if (store.get(PROVEN_KEY) != null) return
    store.put(PROVEN_KEY, atMs)
  }

  /**
   * Any stored value counts, zero included.
   */
  fun proven(store: Store): Boolean = store.get(PROVEN_KEY) != null

  /** Whether there is anything to stop: an open conversation or a sounding answer. */
  fun listens(conversationOpen: Boolean, answerSounding: Boolean): Boolean {
    return conversationOpen || answerSounding
  }

  enum class Press {
    PLAY,
    PAUSE,
    TOGGLE,
  }

  interface Store {
    fun get(key: String): Long?

    fun put(key: String, value: Long)
  }
}
