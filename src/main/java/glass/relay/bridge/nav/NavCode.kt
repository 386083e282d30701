package glass.relay.bridge.nav

/** The machine reason code of a navigation answer, sent on the wire as [wire]. */
enum class NavCode(
    val wire: String,
) {
    NoLocation("no_location"),

    NotAuthorized("not_authorized"),

    NoMatch("no_match"),

    NoRoute("no_route"),

    NotNavigating("not_navigating"),

    Silent("silent"),

    /**
     * Several NavRefusal cases share this code, so the wire alone cannot tell them apart.
     */
    Failed("failed"),
}
