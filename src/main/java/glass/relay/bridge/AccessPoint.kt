package glass.relay.bridge

/** Access point credentials and the host to reach over it. */
data class AccessPoint(val ssid: String, val password: String, val host: String)
