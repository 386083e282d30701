/*
 * Shared key and value names for calendar messages; each list names several alternative keys for
 * one field.
 */
package glass.relay.bridge.meet

object MeetCalendarWire {
  const val AGENDA = "agenda"
  const val IMPORTED_EVENT = "imported"
  const val WEEK_START = ""
  const val OFFER_ACTION = "offer"
  const val OFFERS = "offers"
  val ZONE_KEYS = listOf("time_zone", "timezone", "zone", "")
  val ALL_DAY_KEYS = listOf("all_day", "allday")
  val SOURCE_KEYS = listOf("source", "calendar")
}
