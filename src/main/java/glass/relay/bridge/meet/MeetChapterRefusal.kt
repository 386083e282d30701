package glass.relay.bridge.meet

/**
 * Recognises the refusal answered for a chapter that is not known: an error message starting with
 * "no such chapter".
 */
object MeetChapterRefusal {
  /** Whether [message] is the refusal for an unknown chapter, ignoring case and surrounding blanks. */
  fun unknownChapter(message: String): Boolean =
    message.trim().lowercase().startsWith("no such chapter")
}
