package glass.relay.bridge.glasses

/**
 * How the glasses' audio reaches the host: as a mic [Stream] or over a
 * Bluetooth [Call].
 */
enum class AIGlassesUplink {
  Stream,
  /**
   * Both values release the mic on import, per AIGlassesMic.importReleases.
   */
  Call,
}
