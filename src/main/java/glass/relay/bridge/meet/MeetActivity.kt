/*
 * Holds one thinking or tool step; id joins at and text with a pipe.
 */
package glass.relay.bridge.meet

data class MeetActivity(val kind: Kind, val text: String, val at: String) {
  enum class Kind { THINKING, TOOL }
  val id get() = "$at|$text"
}
