package glass.relay.bridge.wake

/**
 * The decision is three-way: owner, not the owner, or unsure in between.
 */
object SpeakerMatch {
    /** Similarity at or above which the speaker is taken to be the owner. */
    const val ACCEPT_ABOVE = 0.45f

    /** Similarity below which the speaker is taken not to be the owner. */
    const val REJECT_BELOW = 0.15f

    /**
     * Cosine similarity of two unit vectors - their dot product. Null when there
     * is nothing to compare: either side empty, or the sizes differ.
     */
    fun similarity(a: FloatArray, b: FloatArray): Float? {
        if (a.isEmpty() || a.size != b.size) return null
        var dot = 0.0
        // The sum is kept in double so rounding over long vectors stays small.
        for (i in a.indices) dot += a[i].toDouble() * b[i].toDouble()
        // Rounding can push the dot product of two unit vectors just past ±1. The clamp keeps it
        // in range.
        return dot.coerceIn(-1.0, 1.0).toFloat()
    }

    /**
     * Example: 0.45 is Owner, 0.15 is Unsure and 0.149 is NotOwner.
     */
    fun verdict(similarity: Float): SpeakerVerdict = when {
        similarity >= ACCEPT_ABOVE -> SpeakerVerdict.Owner
        similarity < REJECT_BELOW -> SpeakerVerdict.NotOwner
        else -> SpeakerVerdict.Unsure
    }

    /**
     * Compare a fresh embedding against the one we hold. No print, or a print from
     * another model, compares nothing - and says so rather than guessing.
     */
    fun verdict(of: FloatArray, against: Voiceprint?, model: String?): SpeakerComparison {
        val none = SpeakerComparison(SpeakerVerdict.Unknown, null)
        if (against == null || against.model != model) return none
        val a = Voiceprint.normalized(of) ?: return none
        // The stored vector is used as it is, so it must already be unit length for this to be a
        // cosine.
        val s = similarity(a, against.vector) ?: return none
        return SpeakerComparison(verdict(s), s)
    }

    /**
     * Which of several enrolled voices this recording is closest to. Prints from
     * another model are passed over. Null when even the closest is not the owner.
     */
    fun nearest(embedding: FloatArray, among: List<Voiceprint>, model: String): SpeakerHit? {
        val a = Voiceprint.normalized(embedding) ?: return null
        var best: SpeakerHit? = null
        for (print in among) {
            if (print.model != model) continue
            val s = similarity(a, print.vector) ?: continue
            // The comparison is strictly greater, so on a tie the earlier print in the list wins.
            if (best == null || s > best!!.similarity) best = SpeakerHit(print, s)
        }
        val winner = best ?: return null
        // A closest match that is only Unsure still returns null.
        return winner.takeIf { verdict(it.similarity) == SpeakerVerdict.Owner }
    }
}
