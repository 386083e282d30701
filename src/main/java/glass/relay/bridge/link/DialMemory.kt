package glass.relay.bridge.link

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory address family preferences keyed by host: the family that
 * last connected for a host.
 */
class DialMemory {
    private val families = ConcurrentHashMap<String, AddressFamily>()

    fun preferred(host: String): AddressFamily? = families[host]
    fun connected(host: String, family: AddressFamily) {
        families[host] = family
    }
}
