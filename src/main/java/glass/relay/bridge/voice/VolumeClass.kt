/*
 * Picks the music or call volume class from the glasses' active-type code, then reads that class's
 * range and current level from a GlassesVolumes snapshot, or builds an updated snapshot.
 */
package glass.relay.bridge.voice

import glass.relay.bridge.glasses.GlassesVolumes

/** The two volume classes. */
enum class VolumeClass(val raw: String) {
    Music("music"),
    Call("call");

    /** The min/max range of this class, off the probed values. */
    fun bounds(info: GlassesVolumes): Pair<Int, Int> = when (this) {
        Music -> info.musicMin to info.musicMax
        Call -> info.callMin to info.callMax
    }

    fun current(info: GlassesVolumes): Int = when (this) {
        Music -> info.musicCurrent
        Call -> info.callCurrent
    }

    /**
     * Changes nothing itself; returns a copy with only this class's current level replaced.
     */
    fun setting(value: Int, info: GlassesVolumes): GlassesVolumes = when (this) {
        Music -> info.copy(musicCurrent = value)
        Call -> info.copy(callCurrent = value)
    }

    companion object {
        /**
         * Any code other than 1 or 2 yields null, so callers must handle an unknown type.
         */
        fun of(activeType: Int): VolumeClass? = when (activeType) {
            1 -> Music
            2 -> Call
            else -> null
        }
    }
}
