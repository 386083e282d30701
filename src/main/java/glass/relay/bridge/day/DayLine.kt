/*
 * Declares five line constants; each ordinal follows declaration order from zero.
 */
package glass.relay.bridge.day

enum class DayLine { NOTHING_YET, NOT_READ_YET, NOTHING_PLANNED, NO_PHOTOS, NO_NOTES }
