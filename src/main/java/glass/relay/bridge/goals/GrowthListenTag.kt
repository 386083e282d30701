package glass.relay.bridge.goals

import glass.relay.bridge.sound.SoundProgressReport
import glass.relay.bridge.sound.SoundTag

/**
 * A growth item as a listen target: a sound tag of kind [KIND] whose value is
 * an itm_* item id, and the inverse read of that tag.
 */
object GrowthListenTag {
    // The sound kind a growth-item tag carries.
    const val KIND = "growth.item"

    /** The tag for [item]. */
    fun tag(item: String): SoundTag = SoundTag(KIND, item)

    /** The growth item a report is tagged for, or null when it isn't a growth item. */
    fun item(tag: SoundTag): String? {
        // Both kind and the itm_ prefix must match; a growth.item tag with any other value is not
        // a growth item.
        if (tag.kind != KIND || !tag.value.startsWith("itm_")) return null
        return tag.value
    }

    /**
     * The server command this report resolves to, or null when the report is
     * not tagged for a growth item.
     */
    fun command(report: SoundProgressReport): GrowthCommand? {
        // Non-growth reports yield null; position and finished flag go through unchanged.
        val item = item(report.tag) ?: return null
        return GrowthWire.listenPosition(item, report.positionMs, report.finished)
    }
}
