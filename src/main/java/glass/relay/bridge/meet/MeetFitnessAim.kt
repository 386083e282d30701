package glass.relay.bridge.meet

/// The user's goal on the diet card; the wire carries it as a word.
enum class MeetFitnessAim(val wire: String) {
    /**
     * of() lowercases the raw value before matching, so the wire words must stay lowercase; "Gain"
     * parses as GAIN.
     */
    LOSE("lose"),
    KEEP("keep"),
    GAIN("gain");

    /// The word the card shows the aim as.
    fun word(words: MeetFitnessWords): String = words.aim(this)

    /// The word passed for a screen reader.
    fun spoken(words: MeetFitnessWords): String = words.aimSpoken(this)

    companion object {
        /// The aims offered on screen, in order.
        val SHOWN: List<MeetFitnessAim> = listOf(LOSE, KEEP, GAIN)

        /// Parses a wire value; an unknown one is missing, so it never poses as a choice.
        fun of(raw: String?): MeetFitnessAim? =
            entries.firstOrNull { it.wire == raw?.lowercase() }
    }
}
