package glass.relay.bridge.voice

import glass.relay.bridge.wake.WakeAudioSource

/**
 * One wake source over two: delegates to the phone's mic or the glasses' mic,
 * whichever [phoneChosen] picks at the time of the call.
 */
internal class ChosenWakeSource(
  private val phoneChosen: () -> Boolean,
  private val phone: WakeAudioSource,
  private val glasses: WakeAudioSource,
) : WakeAudioSource {
  /**
   * Both sources get the listener, so whichever one is chosen at the next open() already reports
   * through it.
   */
  override var events: WakeAudioSource.Events? = null
    set(value) {
      field = value
      phone.events = value
      glasses.events = value
    }

  private fun chosen() = if (phoneChosen()) phone else glasses

  override fun available() = chosen().available()

  override fun open(sink: (ShortArray) -> Unit): Boolean {
    val source = chosen()
    // Exactly one source feeds at a time, and open() is the point it changes
    // hands: close the source it had open, and only then open the other.
    opened?.takeIf { it !== source }?.close()
    opened = source
    return source.open(sink)
  }

  private var opened: WakeAudioSource? = null

  override fun pause() {
    // Pauses the source that was opened, not the currently chosen one, since the choice may have
    // changed since open().
    opened?.pause()
  }

  override fun close() {
    opened?.close()
    opened = null
  }
}
