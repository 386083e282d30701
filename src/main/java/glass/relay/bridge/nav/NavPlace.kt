package glass.relay.bridge.nav

/** Where a navigation request is handed off to. */
enum class NavPlace {
    /**
     * Only this place gets the browser directions as a fallback after its own link.
     */
    GoogleMaps,

    /** The web directions, opened in the browser. */
    Browser;
}
