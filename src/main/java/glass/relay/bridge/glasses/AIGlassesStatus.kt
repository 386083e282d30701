package glass.relay.bridge.glasses

/** Immutable snapshot of the AI glasses' link, power, and wear. */
data class AIGlassesStatus(
  val link: AIGlassesLink = AIGlassesLink.Off,
  val name: String? = null,
  val batteryPercent: Int? = null,
  val charging: Boolean? = null,
  val worn: Boolean? = null,
) {
  val connected: Boolean get() = link == AIGlassesLink.Connected

  /**
   * For example, 57 shows as "57%", and an unknown battery shows DASH.
   */
  val batteryText: String get() = batteryPercent?.let { "$it%" } ?: DASH

  /** A battery reading; a percent outside 0..100 is ignored. */
  fun withBattery(percent: Int, charging: Boolean): AIGlassesStatus =
    if (percent in 0..100) copy(batteryPercent = percent, charging = charging) else this

  /**
   * A link change with its [name]. A connection keeps battery, charging and
   * wear; any other state forgets them.
   */
  fun withLink(link: AIGlassesLink, name: String? = this.name): AIGlassesStatus =
    if (link == AIGlassesLink.Connected) copy(link = link, name = name) else AIGlassesStatus(link = link, name = name)

  companion object {
    // An em dash, written as a Unicode escape.
    const val DASH = "\u2014"
  }
}
