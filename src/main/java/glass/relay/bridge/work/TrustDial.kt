package glass.relay.bridge.work

/**
 * Side slot widths for the dial labels: the widest side the row can
 * afford, never more than the preferred one.
 */
object TrustDial {
    /** @return the side slot width, or null when even [least] does not fit. */
    fun side(words: List<Float>, width: Float, gap: Float, preferred: Float, least: Float): Float? {
        // With no labels, the preferred width always fits.
        if (words.isEmpty()) return preferred
        // Free width left per side of each label after the labels and gaps.
        val free = (width - words.sum() - gap * (words.size - 1)) / (words.size * 2)
        return when {
            free >= preferred -> preferred
            free >= least -> free
            else -> null
        }
    }
}
