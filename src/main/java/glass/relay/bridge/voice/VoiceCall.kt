package glass.relay.bridge.voice

/** Named once so the record line and anything that parses one of these agrees. */
fun streamStoppedLine(why: String, sent: Any, dropped: Any): String =
  "voice: stopped streaming ($why) sent=$sent dropped=$dropped"
