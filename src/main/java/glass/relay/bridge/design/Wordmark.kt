package glass.relay.bridge.design

import glass.relay.bridge.accounts.BrandMark

/** Wordmark outline and its lockup with the face mark. */
object Wordmark {
    /** Wordmark outline parsed into segments; empty if the path cannot be parsed. */
    val segments: List<BrandMark.Segment> by lazy {
        // A null parse becomes an empty list, so the wordmark draws nothing instead of failing.
        BrandMark.parse(D).orEmpty()
    }

    /** Width ÷ height of the lockup of face mark and wordmark. */
    val lockupAspect: Double
        get() =
            (FaceMark.WIDTH + FaceMark.HEIGHT * LOCKUP_GAP + FaceMark.HEIGHT * (WIDTH / CAP * LOCKUP_CAP)) /
                FaceMark.HEIGHT

    /** Wordmark cap height as a fraction of the face mark's height. */
    const val LOCKUP_CAP = 0.86

    /** Gap between face mark and wordmark as a fraction of the face mark's height. */
    const val LOCKUP_GAP = 0.55

    /**
     * D spans x 0..WIDTH and y 0..CAP in its own units, so only the ratio 4.613 feeds
     * lockupAspect.
     */
    const val WIDTH = 461.3
    /**
     * lockupAspect ≈ 52.84/27.52 + 0.55 + 4.613·0.86 ≈ 1.92 + 0.55 + 3.97 ≈ 6.44.
     */
    const val CAP = 100.0
    const val D = "M0 100V0H42.13Q52.92 0 60.79 3.61Q68.66 7.22 72.94 13.73Q77.22 20.23 77.22 28.98Q77.22 37.64 72.94 44.14Q68.66 50.65 60.79 54.28Q52.92 57.92 42.13 57.92H14.07V44.12H41.62Q50.42 44.12 55.07 40.14Q59.72 36.16 59.72 29.07Q59.72 21.94 55.14 18.1Q50.56 14.26 41.62 14.26H18.06V100ZM57.13 100 12.64 48.84H32.92L82.13 100ZM95.37 100V0H113.43V100ZM103.98 100V85.74H167.31V100ZM103.98 55.6V41.53H162.41V55.6ZM103.98 14.26V0H165.83V14.26ZM185.65 100V0H203.7V100ZM194.26 100V85.74H252.87V100ZM265.51 100 302.27 0H317.82L283.33 100ZM340.88 100 306.48 0H322.82L359.58 100ZM284.49 60.69H339.31V75.14H284.49ZM405.79 100V57.96L368.33 0H390.09L420.69 51.3H410.88L441.39 0H461.3L423.84 57.96V100Z"
}
