// Stand-in: starts the stand-in relay/box and services on this machine for a run of the app, and
// prints the setting that points the app at them.
package glass.relay.standin

import java.io.File

/**
 * `StandIns [data.json] [relay port] [services port]`: starts both stand-ins on 127.0.0.1 and
 * prints the `relay.hosts` setting for them, then serves until stopped.
 */
object StandIns {
    @JvmStatic
    fun main(args: Array<String>) {
        val data = StandInData.read(args.getOrNull(0)?.let(::File))
        val relay = StandInRelay(args.getOrNull(1)?.toInt() ?: 8790, data).begin()
        val services = StandInServices(args.getOrNull(2)?.toInt() ?: 8780, data).begin()
        println("relay.hosts=" + setting(data, relay.listeningPort, services.listeningPort))
        Thread.currentThread().join()
    }

    /** The value of the `relay.hosts` setting for stand-ins listening on these ports. */
    fun setting(data: StandInData, relayPort: Int, servicesPort: Int): String =
        "${data.relayHost}=ws://127.0.0.1:$relayPort,*.example=http://127.0.0.1:$servicesPort"
}
