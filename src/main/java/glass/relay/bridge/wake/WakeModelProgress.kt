package glass.relay.bridge.wake

/** How much of the models have been downloaded, in bytes. */
data class WakeModelProgress(
  val bytesDone: Long,
  val bytesTotal: Long,
) {
  val fraction: Double
    get() = if (bytesTotal <= 0L) 0.0 else (bytesDone.coerceAtLeast(0L).toDouble() / bytesTotal).coerceAtMost(1.0)

  val percent: Int get() = (fraction * 100).toInt().coerceAtMost(100)
}
