package glass.relay.bridge.wake

import kotlinx.coroutines.flow.StateFlow

/**
 * The contract surfaces implement: they decide when listening begins and
 * ends, and expose the current wake status.
 */
interface WakeHost {
  /**
   * A StateFlow always holds a value, so readers see a status at once.
   */
  val wakeStatus: StateFlow<WakeStatus>

  fun startWake()
  fun stopWake()
}
