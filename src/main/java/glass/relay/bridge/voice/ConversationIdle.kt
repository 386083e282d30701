package glass.relay.bridge.voice

/**
 * The idle window split per holder: each named hold owns the span, and the
 * span closes only when NO hold has it.
 */
object ConversationIdle {
  /** A named claimant on the open window, with the word it is written as. */
  enum class Hold(val wire: String) {
    /** The answerer, between turns. */
    ANSWERING("answering"),

    /** Filming in progress. */
    FILMING("filming"),

    /** An import in flight. */
    IMPORTING("importing"),

    /** A background job still working. */
    JOB("job"),

    /** A sheet on the wall. */
    SHEET("sheet"),

    /** A meeting in progress. */
    MEETING("meeting"),
    ;
  }

  /** After this much quiet the conversation closes, if nothing holds it. */
  const val AFTER_MS = 30_000L

  /** Closes only with no holds and enough quiet. */
  fun closes(quietMs: Long, holds: Set<Hold>): Boolean = holds.isEmpty() && quietMs >= AFTER_MS

  /** The least span a meeting hold raises the ceiling to: 1 h. */
  const val MEETING_CEILING_MS = 60 * 60_000L

  /** The absolute backstop on any span: no hold keeps a conversation open past this. */
  const val OPEN_CEILING_MS = 2 * MEETING_CEILING_MS

  /** [sinceSpeechMs] is checked against [ceilingMs], raised for a meeting hold;
   *  [openMs] against the absolute [OPEN_CEILING_MS]. */
  fun reachesCeiling(sinceSpeechMs: Long, openMs: Long, ceilingMs: Long, holds: Set<Hold>): Boolean {
    // Past the absolute ceiling the conversation ends whatever holds it.
    if (openMs >= OPEN_CEILING_MS) return true
    // A meeting hold only raises the ceiling, never lowers it: a 10 min ceiling becomes 60 min, a
    // 3 h one stays 3 h. Other holds leave it as given.
    val floor = if (Hold.MEETING in holds) maxOf(ceilingMs, MEETING_CEILING_MS) else ceilingMs
    // Inclusive: reaching the floor exactly already counts as reaching the ceiling.
    return sinceSpeechMs >= floor
  }

  /** The diagnostic line for the log: who held it, for how long. */
  fun line(quietMs: Long, holds: Set<Hold>): String = if (holds.isEmpty()) {
    "nobody spoke and nothing was said for ${quietMs / 1000} s"
  } else {
    "quiet for ${quietMs / 1000} s, held by ${holds.map { it.wire }.sorted().joinToString(", ")}"
  }
}
