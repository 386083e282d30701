package glass.relay.bridge.box

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.AccountFault
import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.HttpRequest

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/**
 * Asks the account service which box this phone has.
 *
 * Endpoint, credentials and transport are injected, so every refusal it can
 * return can be exercised without a device.
 */
class BoxDirectory(
    private val endpoint: AccountEndpoint?,
    private val transport: AccountTransport,
    private val credentials: suspend () -> Authorization,
    private val log: (String) -> Unit = {},
) {

    /**
     * What is my box.
     *
     * Everything that can go wrong on the way comes back as a value. A service
     * outage is kept apart from an absent row, so the caller can tell them
     * apart.
     */
    suspend fun mine(): BoxLookup {
        val url = endpoint ?: return refuse(BoxDirectoryFault.NotConfigured)

        val token = when (val user = credentials()) {
            Authorization.SignedOut -> return BoxLookup.Refused(BoxDirectoryFault.SignedOut)
            is Authorization.Refused -> return refuse(fault(user.fault))
            is Authorization.Bearer -> {
                // A session warning does not stop the lookup, but it is logged.
                if (user.warning != null) log("boxes: proceeding on a session this phone did not keep")
                user.token
            }
        }

        val reply = try {
            transport.send(BoxDirectoryRequest.mine(url, token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val timedOut = e is SocketTimeoutException
            return refuse(if (timedOut) BoxDirectoryFault.TimedOut else BoxDirectoryFault.Offline)
        }

        if (reply.status !in 200..299) {
            return refuse(BoxDirectoryRequest.fault(reply.status))
        }
        val rows = BoxDirectoryRequest.decode(reply.body)
            ?: return refuse(BoxDirectoryFault.ServiceDown)

        return reading(rows)
    }

    /**
     * Ask the service to wake the user's box and report whether it took: true
     * only when the reply body is `true`. Any failure on the way is false.
     */
    suspend fun wake(): Boolean = rpc(BoxDirectoryRequest::wake)

    /**
     * Report a heartbeat for the user's box through the `heartbeat_my_box`
     * call: true only when the reply body is `true`, false otherwise.
     */
    suspend fun heartbeat(): Boolean = rpc(BoxDirectoryRequest::heartbeat)

    private suspend fun rpc(
        build: (AccountEndpoint, String) -> HttpRequest,
    ): Boolean {
        val url = endpoint ?: return false
        val token = (credentials() as? Authorization.Bearer)?.token ?: return false

        val reply = try {
            transport.send(build(url, token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure to reach the service reads as false.
            return false
        }
        return reply.status in 200..299 && reply.body.trim() == "true"
    }

    private fun refuse(fault: BoxDirectoryFault): BoxLookup {
        log("boxes: ${fault.logName}")
        return BoxLookup.Refused(fault)
    }

    companion object {
        /**
         * Turn one account's worth of rows into an answer.
         *
         * Refuses no rows, more than one row, a blank id, an address that is
         * not a usable host, and a record that yields no socket url.
         */
        fun reading(rows: List<Pair<String, String>>): BoxLookup {
            val row = rows.firstOrNull() ?: return BoxLookup.Refused(BoxDirectoryFault.NoBoxYet)

            // More than one box on an account is refused rather than picking
            // one of them silently.
            if (rows.size != 1) return BoxLookup.Refused(BoxDirectoryFault.NotScoped)

            val (rawId, rawUrl) = row

            val id = rawId.trim()
            val host = BoxRecord.host(rawUrl)
            if (id.isEmpty() || host == null) {
                return BoxLookup.Refused(BoxDirectoryFault.NotReady)
            }

            val record = BoxRecord(id, host)

            // A record whose socket url cannot be derived is refused here
            // rather than handed on.
            if (record.socketUrl == null) {
                return BoxLookup.Refused(BoxDirectoryFault.NotReady)
            }
            return BoxLookup.Found(record)
        }

        fun fault(account: AccountFault): BoxDirectoryFault = when (account) {
            AccountFault.Offline -> BoxDirectoryFault.Offline
            AccountFault.TimedOut -> BoxDirectoryFault.TimedOut
            AccountFault.SessionRevoked -> BoxDirectoryFault.SessionEnded
            AccountFault.NotConfigured -> BoxDirectoryFault.NotConfigured
            else -> BoxDirectoryFault.ServiceDown
        }
    }
}
