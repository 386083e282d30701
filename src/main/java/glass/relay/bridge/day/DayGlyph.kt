package glass.relay.bridge.day

/**
 * Reordering these constants changes their ordinals and entry order.
 */
internal enum class DayGlyph { DAY, UNREAD, CALENDAR, PHOTOS, NOTES }
