package glass.relay.bridge.diagnostics

/**
 * What prompted a consent answer; [wire] is its form in the stored record.
 */
public enum class ConsentSource(public val wire: String) {
  /**
   * Records store these wire strings. Changing one makes parse reject records written with the old
   * string.
   */
  Install("install"),

  Update("update"),

  Settings("settings");

  public companion object {

    /** The source with the given wire form, or null when none matches. */
    public fun of(wire: String?): ConsentSource? = entries.firstOrNull { it.wire == wire }
  }
}
