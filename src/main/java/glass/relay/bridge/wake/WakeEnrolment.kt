package glass.relay.bridge.wake

/**
 * The announcement made when capture moved from the given source to the
 * phone mid-teaching.
 */
fun enrolmentFellBackLine(source: EnrolmentSource): String =
  "the ${source.raw} is busy, recording on the phone instead"
