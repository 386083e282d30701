package glass.relay.bridge.glasses

import glass.relay.bridge.conversation.SilentMode

/**
 * All three of the glasses' sound levels, read together: media, call and
 * system, each with its own floor and ceiling.
 */
data class GlassesVolumes(
    val musicMin: Int,
    val musicMax: Int,
    val musicCurrent: Int,// -1 = unknown
    val callMin: Int,
    val callMax: Int,
    val callCurrent: Int,
    val systemMin: Int,
    val systemMax: Int,
    val systemCurrent: Int,
    val activeType: Int = 0,
) {
    /**
     * The slider shows only for a real media range; equal bounds, like the -1/-1 of unknown
     * levels, give false.
     */
    val showsSlider: Boolean get() = musicMax > musicMin
    val beepsOn: Boolean get() = !SilentMode.pairIsQuiet(systemCurrent, systemMin)

    /** Our media level, kept inside the glasses' own range. */
    fun withMedia(level: Int): GlassesVolumes =
        copy(musicCurrent = level.coerceIn(musicMin, musicMax))

    /**
     * Beeps on or off. Quiet never writes 0: it takes the system floor, but at
     * least 1. Loud takes the system ceiling.
     */
    fun withSystemSounds(quiet: Boolean): GlassesVolumes =
        copy(systemCurrent = if (quiet) maxOf(systemMin, 1) else systemMax)

    /**
     * The writes that make [this] read as [wanted]: one for each level that
     * differs, clamped to 0..[MAX].
     */
    fun writesFor(wanted: GlassesVolumes): List<Pair<Kind, Int>> {
        // A write is made only where the wanted level differs. With the unknown placeholder, every
        // level except -1 is written. A wanted 120 is sent as 100, and a wanted -1 against a known
        // 40 is sent as 0.
        val sliding = listOf(
            Triple(Kind.Media, wanted.musicCurrent, musicCurrent),
            Triple(Kind.Call, wanted.callCurrent, callCurrent),
            Triple(Kind.System, wanted.systemCurrent, systemCurrent),
        ).filter { (_, to, from) -> to != from }
            .map { (kind, level, _) -> kind to level.coerceIn(0, MAX) }

        return sliding
    }

    /**
     * Wire numbers are explicit, so reordering entries does not change what is sent.
     */
    enum class Kind(val wire: Int) { System(0), Media(1), Call(2) }

    companion object {
        const val MAX = 100

        /**
         * The writes turning the glasses from [now] to [wanted]; with no known
         * levels every part counts as unknown (-1).
         */
        fun writes(now: GlassesVolumes?, wanted: GlassesVolumes): List<Pair<Kind, Int>> =
            (now ?: GlassesVolumes(
                musicMin = -1, musicMax = -1, musicCurrent = -1,
                callMin = -1, callMax = -1, callCurrent = -1,
                systemMin = -1, systemMax = -1, systemCurrent = -1,
            )).writesFor(wanted)

        /**
         * Builds the levels from the three status reads. Returns null when any
         * of them is missing or outside 0..[MAX], or when all three read [MAX].
         */
        fun fromPair(system: Int?, media: Int?, call: Int?): GlassesVolumes? {
            if (system == null || media == null || call == null) return null
            if (system == MAX && media == MAX && call == MAX) return null

            // Negative or above the ceiling means the reading is not usable.
            val out = listOf(system, media, call).all { it in 0..MAX }
            // Bounds are always 0 and MAX here, so showsSlider is true for every result.
            return if (out) GlassesVolumes(
                musicMin = 0, musicMax = MAX, musicCurrent = media,
                callMin = 0, callMax = MAX, callCurrent = call,
                systemMin = 0, systemMax = MAX, systemCurrent = system,
            ) else null
        }
    }
}
