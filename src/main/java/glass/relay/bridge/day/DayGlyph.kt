/*
 * Declares five glyph constants; each ordinal follows declaration order from zero.
 */
package glass.relay.bridge.day

enum class DayGlyph { DAY, UNREAD, CALENDAR, PHOTOS, NOTES }
