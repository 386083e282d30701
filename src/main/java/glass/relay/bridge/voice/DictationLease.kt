package glass.relay.bridge.voice

/**
 * One surface's hold on the borrow: raises the dictation floor through the
 * [MicOwner] and gives it back, safely from any thread.
 */
internal class DictationLease(private val owner: MicOwner) : AutoCloseable {
  private val lock = Any()
  private var raised = false
  val isRaised get() = synchronized(lock) { raised }

  /** Raise [way] through the owner, claiming the floor — a no-op for
   * {@code Alongside}, which raises nothing and so never claims. */
  fun take(way: DictationMic.Way) {
    if (way != DictationMic.Way.Own) return
    // Claim and raise under one lock: close() on another thread waits until the
    // raise is applied, then finds the floor already held and releases it.
    try {
      synchronized(lock) {
        raised = true
        owner.update { DictationMic.ask(way, it) }
      }
    } catch (e: Exception) {
      // Undo the claim before rethrowing, so a failed update leaves nothing held. If close()
      // already cleared it, this does nothing.
      giveBack()
      throw e
    }
  }

  /** Give the floor back, idempotently: only the call that clears the claim
   *  posts the update, and a failing update is ignored. */
  fun giveBack() {
    // Read and clear under one lock, so two racing calls cannot both post the lowering update.
    val wasRaised = synchronized(lock) {
      val was = raised
      raised = false
      was
    }
    if (!wasRaised) return
    runCatching {
      owner.update { DictationMic.giveBack(DictationMic.Way.Own, it) }
    }
  }

  override fun close() = giveBack()
}
