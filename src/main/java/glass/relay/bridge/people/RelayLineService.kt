package glass.relay.bridge.people

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.HttpReply
import glass.relay.bridge.account.HttpRequest
import glass.relay.bridge.calls.ScreenAlert
import java.util.concurrent.CancellationException

/**
 * Reads and changes the account's phone line.
 *
 * Only a bearer token from [credentials] is used; it rides in the
 * requests built by [RelayLineRequest].
 */
class RelayLineService(
    private val transport: AccountTransport,
    private val credentials: suspend () -> Authorization?,
    private val endpoint: AccountEndpoint?,
    private val site: String = "https://line.example",
) {
    /**
     * Any other kind of Authorization gives null here, so callers treat it as signed out.
     */
    private suspend fun token(): String? = (credentials() as? Authorization.Bearer)?.token

    /** The refusal given whenever the line cannot be read. */
    private val couldNotRead: LineLookup
        get() = LineLookup.Refused(
            LineAnswer.sentence("failed", LineRoute.SETTINGS) ?: LineSentence.SOMETHING_WENT_WRONG
        )

    /** The number and the voicemail together, in one round trip. */
    suspend fun read(): LineLookup {
        // Without an endpoint the line cannot be read, so this returns the read refusal, not a
        // sign-out.
        val endpoint = this.endpoint ?: return couldNotRead
        val token = token() ?: return LineLookup.SignedOut
        return try {
            val reply: HttpReply = transport.send(RelayLineRequest.read(endpoint, token))
            // A non-2xx status and an undecodable body both end up as couldNotRead.
            val line = if (reply.status in 200..299) RelayLine.decodeRows(reply.body) else null
            if (line != null) LineLookup.Line(line)
            else couldNotRead
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            couldNotRead
        }
    }

    /**
     * These requests are built from site and run even when endpoint is null.
     */
    suspend fun buy(): LineAnswer = send { RelayLineRequest.buy(it, site) }

    suspend fun release(): LineAnswer = send { RelayLineRequest.release(it, site) }

    suspend fun call(to: String, name: String): LineAnswer =
        send { RelayLineRequest.call(it, to, name, site) }

    suspend fun decide(callSid: String, decision: ScreenAlert.Decision): LineAnswer =
        send { RelayLineRequest.decide(it, callSid, decision, site) }

    /** Screening and voicemail changed at once; an empty change is answered "ok" without a request. */
    suspend fun set(change: LineChange): LineAnswer {
        // This is checked before the endpoint and the token, so an empty change answers "ok" even
        // when signed out.
        if (change.isEmpty()) return LineAnswer("ok")
        val endpoint = this.endpoint ?: return LineAnswer.FAILED
        return send { RelayLineRequest.set(endpoint, it, change) }
    }

    private suspend fun send(build: (String) -> HttpRequest): LineAnswer {
        val token = token() ?: return LineAnswer.SIGNED_OUT
        return try {
            val reply = transport.send(build(token))
            // A decodable body wins over the status. SIGNED_OUT comes only from a 401 whose body
            // does not decode.
            LineAnswer.decode(reply.body) ?: if (reply.status == 401) LineAnswer.SIGNED_OUT
                else LineAnswer.FAILED
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            LineAnswer.FAILED
        }
    }
}
