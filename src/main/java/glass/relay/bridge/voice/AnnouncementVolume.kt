package glass.relay.bridge.voice

import glass.relay.bridge.glasses.GlassesVolumes
import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONObject

/**
 * Room-adaptive announcement volume. Auto-setting is enabled only when both the box flag and the
 * phone setting are on. A percent is remembered per volume class and room band, converted to a
 * discrete level on the glasses' range when planning a write, and readings that move away from the
 * last automatic write (outside the echo window) are treated as manual changes and remembered.
 *
 * Persistence goes through the injectable [VolumeMemory].
 */
class AnnouncementVolume(
    /** The `room_volume` flag last seen on a `talk.state` envelope. */
    var boxFlag: Boolean = false,
    /** Phone setting, stored under `relay.volume.auto`. */
    var phoneSetting: Boolean = false,
    remembered: Map<String, Int> = emptyMap(),
) {
    /**
     * The caller's map is copied, so later remember calls never change it.
     */
    private val memory: MutableMap<String, Int> = remembered.toMutableMap()
    /** The last programmatic write, kept so the next reading can be classed as echo vs. manual. */
    var lastAutoSet: AutoSet? = null
        private set

    /** Snapshot of the remembered percents. */
    val remembered: Map<String, Int> get() = memory.toMap()

    /** True only when BOTH gates are open (box flag AND phone setting). */
    val isEnabled: Boolean get() = boxFlag && phoneSetting

    /** Remembered percent for a class in a room band, or the band's default if none is saved. */
    fun percent(volumeClass: VolumeClass, band: RoomBand): Int? =
        memory[memoryKey(volumeClass, band)] ?: defaultPercent(band)

    /** Record a new percent in a room's memory. */
    fun remember(percent: Int, volumeClass: VolumeClass, band: RoomBand) {
        // Out-of-range input is clamped, so stored percents stay in 0...100.
        memory[memoryKey(volumeClass, band)] = percent.coerceIn(0, 100)
    }

    /**
     * The fully-gated decision. Returns the [GlassesVolumes] to write plus the [AutoSet] to
     * register, or null when this is not an announcement, it is silent, the gate is closed, the
     * band is unknown, the active type has no volume class, or no percent is available.
     */
    fun plan(
        announcement: Boolean,
        silent: Boolean,
        band: RoomBand,
        reading: GlassesVolumes,
        atMs: Long,
    ): Plan? {
        // Unknown has no default percent and is never saved, so it is turned away here.
        if (!announcement || silent || !isEnabled || band == RoomBand.Unknown) return null
        val volumeClass = VolumeClass.of(reading.activeType) ?: return null
        val pct = percent(volumeClass, band) ?: return null
        val (min, max) = volumeClass.bounds(reading)
        val target = level(pct, min, max)
        val write = volumeClass.setting(target, reading)
        return Plan(write, AutoSet(volumeClass, band, target, atMs))
    }

    /** Record a programmatic write as the reference for classifying the next readings. */
    fun noteAutoSet(set: AutoSet) {
        // plan only returns the AutoSet. Until it is passed here, readings are compared against
        // the previous write.
        lastAutoSet = set
    }

    /**
     * Classify a reading of the last-auto-set class as echo vs. manual. Returns null when there is
     * no [lastAutoSet], for an echo, or when there is no real movement. For a manual change, the
     * new percent is remembered, [lastAutoSet] takes the read value, and a [ManualChange] to
     * persist is returned.
     */
    fun noteReading(info: GlassesVolumes, atMs: Long): ManualChange? {
        val autoset = lastAutoSet ?: return null
        val value = autoset.volumeClass.current(info)
        // Echo: inside the window AND exactly the value we wrote → ignore (and keep the record).
        if (atMs - autoset.atMs <= ECHO_WINDOW_MS && value == autoset.value) return null
        // Manual requires MANUAL_MIN_STEPS of real movement; anything less is noise.
        if (Math.abs(value - autoset.value) < MANUAL_MIN_STEPS) return null
        val (min, max) = autoset.volumeClass.bounds(info)
        val newPercent = percent(value, min, max)
        remember(newPercent, autoset.volumeClass, autoset.band)
        // Later readings are compared with the hand-set value. The original write time is kept, so
        // the echo window still runs from the automatic write.
        lastAutoSet = autoset.copy(value = value)
        return ManualChange(autoset.volumeClass, autoset.band, newPercent)
    }

    /** Copy including the remembered percents and the last auto-set. */
    internal fun copy(): AnnouncementVolume = AnnouncementVolume(boxFlag, phoneSetting, memory).also {
        it.lastAutoSet = lastAutoSet
    }

    /** One programmatic write: the setting(s) to write, plus the auto-set to record. */
    data class Plan(val write: GlassesVolumes, val set: AutoSet)

    /** Which class was written, in which band, to what value, and when (see [noteReading]). */
    data class AutoSet(val volumeClass: VolumeClass, val band: RoomBand, val value: Int, val atMs: Long)

    /** A change made by hand after an automatic write — to be persisted. */
    data class ManualChange(val volumeClass: VolumeClass, val band: RoomBand, val percent: Int)

    companion object {
        const val SETTING_KEY = "relay.volume.auto"

        /** The echo window in milliseconds. */
        const val ECHO_WINDOW_MS = 1_000L
        const val MANUAL_MIN_STEPS = 1

        const val SET_TIMEOUT_MS = 2_000L

        // Default percent per room band when nothing is remembered.
        fun defaultPercent(band: RoomBand): Int? = when (band) {
            RoomBand.Quiet   -> 30
            RoomBand.Normal  -> 55
            RoomBand.Loud    -> 80
            RoomBand.Unknown -> null
        }

        /** `relay.volume.<class>.<band>`, flat keys. */
        fun memoryKey(volumeClass: VolumeClass, band: RoomBand): String =
            "relay.volume.${volumeClass.raw}.${band.raw}"

        // Round half away from zero (`kotlin.math.round` rounds half to even).
        private fun rounded(x: Double): Int =
            (if (x >= 0.0) Math.floor(x + 0.5) else -Math.floor(-x + 0.5)).toInt()

        /** Percent → a discrete level in `[min...max]`. */
        fun level(percent: Int, min: Int, max: Int): Int {
            // An empty or inverted range has only one usable level, and this also avoids dividing
            // by zero below.
            if (max <= min) return min
            // Example: 55% on a 0...15 range gives 8.25, so level 8; 50% gives 7.5, which rounds
            // up to 8.
            return rounded(min + percent / 100.0 * (max - min)).coerceIn(min, max)
        }

        /** Reading → percent against `min...max`. */
        fun percent(value: Int, min: Int, max: Int): Int {
            // An empty or inverted range reads as 0% instead of dividing by zero.
            if (max <= min) return 0
            // Example: level 8 on 0...15 gives 53.33, so 53%. A percent written as a level and
            // read back can drift by a few points (55 → 8 → 53).
            return rounded((value - min).toDouble() / (max - min) * 100.0).coerceIn(0, 100)
        }

        /** The `room_volume` flag of a `talk.state` envelope, null for any other type or a missing or non-boolean value. */
        fun boxFlag(envelope: RelayEnvelope): Boolean? {
            if (envelope.type != "talk.state") return null
            val payload: JSONObject = envelope.payloadObject() ?: return null
            if (!payload.has("room_volume")) return null
            // A value that is present but not a boolean, such as the string "true", gives null.
            return payload.opt("room_volume") as? Boolean
        }

        /** Preload every `relay.volume.<class>.<band>` key present in [memory] (no entry for an unsaved room). */
        fun load(memory: VolumeMemory): Map<String, Int> {
            val result = mutableMapOf<String, Int>()
            for (volumeClass in VolumeClass.entries) for (band in RoomBand.entries) {
                // Unknown is never a storage key, because plan rejects that band.
                if (band == RoomBand.Unknown) continue
                val key = memoryKey(volumeClass, band)
                memory.int(key)?.let { result[key] = it }
            }
            return result
        }

        /** Persist one [ManualChange] to [memory], under the same flat per-room key [load] reads. */
        fun store(change: ManualChange, memory: VolumeMemory) {
            memory.putInt(memoryKey(change.volumeClass, change.band), change.percent)
        }
    }
}
