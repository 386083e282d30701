package glass.relay.bridge.meet

/**
 * The glasses-later line of the first conversation: whether it is
 * offered and what a tap on it does.
 */
object GlassesLater {
  /** Preference key for the glasses-later state. */
  const val PREFS_KEY = "meet.glassesLater"

  /** String key of the offered line. */
  const val LINE_KEY = "meet_try_your_glasses"

  /** String key of the not-ready line. */
  const val NOT_READY_KEY = "meet_glasses_not_ready"

  /** How long the not-ready line is held, in milliseconds. */
  const val NOT_READY_HOLD_MS = 8000L

  /**
   * Offered only when the glasses are paired, nothing has answered
   * yet, the conversation has started and is not open, the glasses
   * chapter has no outcome and no finish card is showing.
   */
  fun offers(conversation: FirstConversation, glassesPaired: Boolean, facts: MeetFacts, answered: Boolean): Boolean {
    // When the glasses are unpaired or an answer exists, the line is never offered, whatever the
    // conversation state.
    if (!glassesPaired || answered) return false
    if (!conversation.started || conversation.isOpen) return false
    // Any recorded glasses outcome hides the line, not only one kind.
    if (conversation.outcomes[MeetChapter.GLASSES] != null) return false
    return !conversation.showsFinishCard(facts)
  }

  /** What a tap on the line does. */
  enum class Tap {
    /** The glasses preflight passes. */
    START,

    /** The glasses preflight reports something missing. */
    NOT_READY,
  }

  /**
   * Runs the glasses preflight against the given facts.
   */
  fun tap(facts: MeetFacts): Tap {
    val req = MeetChapter.GLASSES.preflight(facts)
    // Any non-null preflight result counts as not ready. Its content is not used here.
    return if (req == null) Tap.START else Tap.NOT_READY
  }

  /** Whether a started glasses chapter takes the answer slot. */
  fun spendsAnswer(chapter: MeetChapter, started: Boolean): Boolean = started && chapter == MeetChapter.GLASSES
}
