package glass.relay.app.people

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.AccountTransport
import glass.relay.bridge.account.Authorization
import glass.relay.bridge.account.HttpRequest
import glass.relay.bridge.box.BoxDirectory
import glass.relay.bridge.box.BoxDirectoryFault
import glass.relay.bridge.box.BoxDirectoryRequest
import glass.relay.bridge.people.MobileNumber
import glass.relay.bridge.people.MobileNumberLookup
import glass.relay.bridge.people.MobileNumberOutcome
import glass.relay.bridge.people.MobileNumberRequest
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/**
 * The number of this phone's owner as the account holds it: read and saved through the
 * calls [MobileNumberRequest] describes.
 */
class OwnNumber(
    private val endpoint: AccountEndpoint?,
    private val transport: AccountTransport,
    private val credentials: suspend () -> Authorization,
) {
    /** The number on record; a read that fails says why and never reads as "not set". */
    suspend fun read(): MobileNumberLookup {
        val url = endpoint ?: return MobileNumberLookup.Refused(BoxDirectoryFault.NotConfigured)
        val token = when (val bearer = bearer()) {
            is Bearer.Token -> bearer.value
            is Bearer.Missing -> return MobileNumberLookup.Refused(bearer.fault)
        }
        val body = when (val sent = send(MobileNumberRequest.myNumber(url, token))) {
            is Sent.Answered -> sent.body
            is Sent.Failed -> return MobileNumberLookup.Refused(sent.fault)
        }
        val numbers = MobileNumberRequest.decodeNumber(body)
            ?: return MobileNumberLookup.Refused(BoxDirectoryFault.ServiceDown)
        return numbers.firstOrNull { !it.isNullOrBlank() }?.let(MobileNumberLookup::Recorded)
            ?: MobileNumberLookup.NotSet
    }

    /** Saves what was [typed], read with the [country] hint; an entry that is no number is not sent. */
    suspend fun write(typed: String, country: String?): MobileNumberOutcome {
        val e164 = when (val reading = MobileNumber.reading(typed, country)) {
            is MobileNumber.Reading.E164 -> reading.value
            is MobileNumber.Reading.Invalid -> return MobileNumberOutcome.Invalid(reading.why)
            MobileNumber.Reading.Empty -> return MobileNumberOutcome.Invalid(MobileNumber.Why.LENGTH)
        }
        val url = endpoint ?: return MobileNumberOutcome.Failed(BoxDirectoryFault.NotConfigured)
        val token = when (val bearer = bearer()) {
            is Bearer.Token -> bearer.value
            is Bearer.Missing -> return MobileNumberOutcome.Failed(bearer.fault)
        }
        return when (val sent = send(MobileNumberRequest.setNumber(url, token, e164))) {
            is Sent.Answered -> MobileNumberOutcome.reading(sent.body)
            is Sent.Failed -> MobileNumberOutcome.Failed(sent.fault)
        }
    }

    private sealed class Bearer {
        class Token(val value: String) : Bearer()
        class Missing(val fault: BoxDirectoryFault) : Bearer()
    }

    private suspend fun bearer(): Bearer = when (val auth = credentials()) {
        is Authorization.Bearer -> Bearer.Token(auth.token)
        Authorization.SignedOut -> Bearer.Missing(BoxDirectoryFault.SignedOut)
        is Authorization.Refused -> Bearer.Missing(BoxDirectory.fault(auth.fault))
    }

    private sealed class Sent {
        class Answered(val body: String) : Sent()
        class Failed(val fault: BoxDirectoryFault) : Sent()
    }

    private suspend fun send(request: HttpRequest): Sent {
        val reply = try {
            transport.send(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Sent.Failed(if (e is SocketTimeoutException) BoxDirectoryFault.TimedOut else BoxDirectoryFault.Offline)
        }
        if (reply.status !in 200..299) return Sent.Failed(BoxDirectoryRequest.fault(reply.status))
        return Sent.Answered(reply.body)
    }
}
