package glass.relay.bridge.life

/**
 * The automation library, as pure data: the keys of the offered ideas, plus
 * the key for asking for something else.
 */
object AutomationIdeas {
  /**
   * SOMETHING is not in this list, so iterating all never offers it as an idea.
   */
  val all: List<String> = listOf("reminders", "reviews", "newsletter", "followup")

  /** The key for a request that is none of the offered ideas. */
  const val SOMETHING = "other"
}
