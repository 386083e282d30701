package glass.relay.bridge.design

object TypeScale {
    const val BODY = 16.0f
    const val HEADLINE = 17.0f
    const val HERO = 44.0f
    const val LARGE_TITLE = 34.0f
    const val META = 14.0f
    const val TIME = 12.0f
    const val TITLE = 28.0f

    const val MEDIUM = 500
    const val REGULAR = 400
    const val SEMIBOLD = 600

    /**
     * Letter spacing in em: display sizes get tighter tracking, body sizes
     * slightly tighter, smaller sizes none.
     */
    fun trackingEm(size: Float): Float = when {
        // Checked largest first: TITLE, LARGE_TITLE and HERO get -0.03, BODY and HEADLINE -0.01,
        // META and TIME none.
        size >= TITLE -> -0.03f
        size >= BODY -> -0.01f
        else -> 0.0f
    }

    /**
     * Listed in ascending size.
     */
    val ALL: List<Float> = listOf(TIME, META, BODY, HEADLINE, TITLE, LARGE_TITLE, HERO)
}
