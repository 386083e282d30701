/*
 * Declares four lens constants; ALL comes first, so its ordinal is zero.
 */
package glass.relay.bridge.day

enum class DayLens { ALL, PHOTOS, NOTES, CALENDAR }
