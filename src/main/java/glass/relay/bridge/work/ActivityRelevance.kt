package glass.relay.bridge.work

/**
 * How much each live-activity surface is asking for attention.
 * Voice outranks work.
 */
object ActivityRelevance {
    /**
     * Above work's highest value, 50, so voice outranks work whenever both ask.
     */
    const val VOICE = 100.0

    /** Work's relevance: 50 while nothing is recording, else 0. */
    fun work(recording: Boolean): Double = if (ActivityRelevance.island(recording)) 50.0 else 0.0

    /** Work may take the island only while nothing is recording. */
    fun island(recording: Boolean): Boolean = !recording
}
