package glass.relay.bridge.fitness

/**
 * Score → band word, tone bucket, spread label, and the canonical band lists.
 * A band word the server sent is honoured verbatim; otherwise the score
 * buckets, each kind owning its ladder.
 */
object ScanBand {
    /** The band words the body scan's colour ramp has a step for. */
    val bodyWords = listOf("untrained", "average", "trained", "advanced", "competitive", "elite")

    /** The band words the facescan's colour ramp has a step for. */
    val faceWords = listOf("below average", "average", "above average", "high", "exceptional")

    /**
     * The band a score lands in: honour a recognised [sent] word verbatim,
     * otherwise bucket the score on the kind's ladder.
     */
    fun band(sent: String?, score: Int, kind: FitnessScan.Kind): String {
        // Matching ignores case and accepts a word from either list whatever the kind, so
        // "Average" becomes "average" even on a body scan.
        val named = sent
            ?.lowercase()
            ?.takeIf { it in bodyWords || it in faceWords }
        if (named != null) return named
        // Any kind other than Face, including Unknown, uses the body ladder.
        return if (kind == FitnessScan.Kind.Face) {
            when {
                score < 40 -> "below average"
                score < 55 -> "average"
                score < 70 -> "above average"
                score < 85 -> "high"
                else -> "exceptional"
            }
        } else {
            when {
                score < 40 -> "untrained"
                score < 55 -> "average"
                score < 70 -> "trained"
                score < 85 -> "advanced"
                // The body ladder has one more step than the face ladder. Scores 85–92 are
                // competitive and 93 or more are elite.
                score < 93 -> "competitive"
                else -> "elite"
            }
        }
    }

    /** The natural-range half (`± spread`) when it's real (≥ 10), else null. */
    fun spreadLabel(spread: Int?): String? = spread?.takeIf { it >= 10 }?.let { "±$it" }

    /**
     * The score's tone bucket — the same thresholds the band ladder buckets
     * on (< 40 / < 55 / < 70 / < 85 / else).
     */
    fun tone(score: Int): Int = when {
        // Only five buckets exist, so a body score in either competitive or elite lands in tone 4.
        score < 40 -> 0
        score < 55 -> 1
        score < 70 -> 2
        score < 85 -> 3
        else -> 4
    }
}
