package glass.relay.bridge.jobs

/** The session verbs, keyed by their wire names. */
enum class SessionVerb(val wire: String) {
    /**
     * Declaration order fixes ordinals; wire is the external name.
     */
    List("list"), Send("send"), Steer("steer"),
    Cancel("cancel"), Close("close"), Answer("answer"),
}
