package glass.relay.bridge.voice

/**
 * The duplex conversation window, as pure decisions.
 */
internal object DuplexConversation {
  /** How long a duplex conversation may go without speech: ten minutes. */
  const val CEILING_MS = 10 * 60 * 1_000

  /**
   * Whether a wake conversation has hit its ceiling: a duplex one by speech idle
   * (and the absolute open ceiling), any other by how long it has been open.
   */
  fun wakeReachesCeiling(duplex: Boolean, sinceSpeechMs: Long, openMs: Long): Boolean =
    if (duplex) ConversationIdle.reachesCeiling(sinceSpeechMs, openMs, CEILING_MS.toLong(), emptySet())
    else openMs >= WAKE_SESSION_MAX_MS

  /** How long a wake session may stay idle. */
  const val WAKE_SESSION_IDLE_MS = 30_000L

  /** How long a non-duplex wake conversation may stay open: two minutes. */
  const val WAKE_SESSION_MAX_MS = 2 * 60 * 1_000L

  /** The ceiling a wake conversation holds under, by whether it is duplex. */
  fun wakeCeilingMs(duplex: Boolean): Long =
    if (duplex) CEILING_MS.toLong() else WAKE_SESSION_MAX_MS

  /** How often the ceiling is rechecked. */
  const val WAKE_SESSION_POLL_MS = 500L

  /**
   * The ceiling a TAP conversation holds under: only a duplex one not opened by
   * a wake word is bounded; everything else has none.
   */
  fun tapCeilingMs(byWake: Boolean, duplex: Boolean): Long? =
    if (!byWake && duplex) CEILING_MS.toLong() else null

  /**
   * Whether the box closes its listener too: not on a hard close, otherwise
   * when a wake session or a duplex conversation is open.
   */
  fun boxCloses(hardClose: Boolean, wakeSessionOpen: Boolean, duplexConversation: Boolean): Boolean =
    !hardClose && (wakeSessionOpen || duplexConversation)

  /**
   * Whether uplink audio is dropped while the answer is audible. Never while
   * translating; otherwise dropped unless the conversation is duplex and
   * [talkOver] lets speech over the answer through.
   */
  fun dropsUplinkAudio(answerAudible: Boolean, translating: Boolean, duplex: Boolean, talkOver: Boolean): Boolean =
    answerAudible && !translating && (!duplex || !talkOver)
}
