package glass.relay.bridge.link

/** A resolved daemon endpoint with its route. */
data class BoxEndpoint(val url: String, val route: BoxRoute)
