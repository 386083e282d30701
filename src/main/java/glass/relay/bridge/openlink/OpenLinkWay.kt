package glass.relay.bridge.openlink

/** How a link asked to be opened reaches the user — decided, not done. */
enum class OpenLinkWay {
    /**
     * The choice made by OpenLinkRules.way, mapped one-to-one onto OpenLinkStep.
     */
    OpenNow,
    Notify,
}
