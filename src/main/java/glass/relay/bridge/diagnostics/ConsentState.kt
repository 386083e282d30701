package glass.relay.bridge.diagnostics

/**
 * The recorded answer, as the surface reads it.
 */
public data class ConsentState(
  /** False until an answer has been recorded. */
  public val decided: Boolean,
  public val activity: Boolean,
  public val conversations: Boolean,
  /** A change has not yet been confirmed as posted. */
  public val waiting: Boolean,
) {

  /**
   * Every flag is false here, so a reader that ignores decided still sees no consent.
   */
  public companion object {

    /** Nothing recorded. */
    public val Undecided: ConsentState = ConsentState(decided = false, activity = false, conversations = false, waiting = false)
  }
}
