/*
 * Describes one downloadable model file: name, size, SHA-256 digest and URL.
 */
package glass.relay.bridge.wake

data class WakeModelFile(
  val name: String,
  val bytes: Long,
  val sha256: String,
  val url: String,
)
