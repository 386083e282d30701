package glass.relay.bridge.meet

/** What happened on a go-on, keyed by its wire value. */
enum class MeetOutcome(val wire: String) {
  /** Got what I wanted. */
  DONE("done"),

  /** Didn't want it. */
  SKIPPED("skipped"),

  /** Wanted to, couldn't. */
  FAILED("failed"),

  /** Not now; bring it up again. */
  LATER("later");

  companion object {
    /**
     * Null or an unknown wire value gives null; matching is case-sensitive.
     */
    fun of(raw: String?): MeetOutcome? = entries.firstOrNull { it.wire == raw }
  }
}
