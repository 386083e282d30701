package glass.relay.bridge.day

/**
 * Reordering these constants changes their ordinals and entry order.
 */
internal enum class DayLens { ALL, PHOTOS, NOTES, CALENDAR }
