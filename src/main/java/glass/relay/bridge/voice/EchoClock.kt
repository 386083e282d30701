package glass.relay.bridge.voice

/**
 * The one timebase of the echo correction: the monotonic [System.nanoTime]
 * clock, in seconds.
 */
internal object EchoClock {
  /** The moment on the shared axis. */
  fun now(): Double = seconds(System.nanoTime())

  /** A nanosecond timestamp onto the shared axis — NANOS in, SECONDS out. */
  fun seconds(nanos: Long): Double = nanos / 1_000_000_000.0
}
