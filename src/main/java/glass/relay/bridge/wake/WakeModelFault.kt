/*
 * Reasons the wake models can fail to arrive; as written, every case reports itself retryable.
 */
package glass.relay.bridge.wake

sealed class WakeModelFault {
  data class NoSpace(val needsBytes: Long) : WakeModelFault()

  object Offline : WakeModelFault()
  object Unavailable : WakeModelFault()

  object Damaged : WakeModelFault()

  val retryable: Boolean get() = true
}
