package glass.relay.bridge.wake

/** The frame geometry the wake models work with. */
object WakeFrames {
  /** 16 kHz audio. */
  const val RATE = 16_000

  /** 80 ms of audio per stride step. */
  const val SAMPLES_PER_STEP = 1_280

  const val MEL_BINS = 32

  const val MEL_FRAMES = 76

  const val EMBEDDING_WIDTH = 96

  const val MEL_WINDOW_SAMPLES = 12_640

  val samplesBeforeFirstScore: Int
    get() = 31_840

  val millisecondsBeforeFirstScore: Int
    get() = samplesBeforeFirstScore * 1_000 / RATE

  /** How many mel frames a single inference turns `forSamples` samples into. */
  fun melFrames(forSamples: Int): Int = maxOf(0, forSamples / 160 - 3)

  const val EMBEDDING_DEPTH = 16

}
