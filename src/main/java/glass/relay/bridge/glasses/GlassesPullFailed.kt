package glass.relay.bridge.glasses

/**
 * A failed capture, carrying why it failed, the code if one was given, and the work held at the time.
 */
class GlassesPullFailed(
    val why: PullWhy,
    val code: Int?,
    cause: Throwable,
    /** the work held when the capture failed, if any */
    val held: GlassesWork? = null,
) : Exception("${why.wire}${code?.let { " $it" } ?: ""}: ${cause::class.java.simpleName}", cause) {

    companion object {
        /**
         * The why and the code both come from the same chain, so the message shows the why's wire
         * form, then any code.
         */
        fun of(chain: List<PullLink>, cause: Throwable, held: GlassesWork? = null): GlassesPullFailed =
            GlassesPullFailed(PullWhy.of(chain), PullWhy.code(chain), cause, held)
    }
}
