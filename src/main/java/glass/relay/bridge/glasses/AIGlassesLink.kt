package glass.relay.bridge.glasses

/**
 * The lifecycle of the AI glasses' SDK connection.
 *
 * [Looking] is the SDK searching for the pair, so a pair that is found but
 * not yet linked is never reported as connected.
 */
enum class AIGlassesLink {
  Off,
  Looking,
  Connecting,
  /**
   * The only state in which AIGlassesStatus.connected is true.
   */
  Connected,
}
