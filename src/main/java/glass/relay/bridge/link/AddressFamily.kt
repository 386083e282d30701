package glass.relay.bridge.link

import java.net.Inet6Address
import java.net.InetAddress

/** Which IP stack an address belongs to. */
enum class AddressFamily(
    /** The family as written on the wire. */
    val wire: String,
) {
    /**
     * V4 is also the fallback for any address that is not an Inet6Address.
     */
    V4("v4"),
    V6("v6"),
    ;

    companion object {
        /** An address's family: IPv6 addresses are [V6], everything else [V4]. */
        fun of(address: InetAddress): AddressFamily = if (address is Inet6Address) V6 else V4
    }
}
