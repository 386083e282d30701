package glass.relay.bridge.location

import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.link.RelaydLink

/**
 * Answers `location.request` frames: asks [locate] for an outcome and sends back exactly one
 * `location.result`, either a fix or a refusal with its reason.
 */
class LocationAnswerer(
    private val link: RelaydLink,
    private val locate: (LocationRequest, (LocationOutcome) -> Unit) -> Unit,
    private val log: (String) -> Unit = {}
) : RelaydLink.Listener {

    override fun onFrame(envelope: RelayEnvelope) {
        if (envelope.type != "location.request") return

        val request = LocationRequest.decode(envelope.payload)
        // An undecodable request gets no location.result at all, since there is no request id to
        // answer.
        if (request == null) {
            log("RelayLocation: a location.request frame carried no request id")
            return
        }

        // The first outcome to settle wins; any later one is dropped so only one reply goes out.
        var settled = false
        // The lock guards settled in case locate calls back more than once or from another thread.
        locate(request) handler@{ outcome ->
            synchronized(this) {
                // A later outcome is neither logged nor sent.
                if (settled) return@handler
                settled = true
            }
            when (outcome) {
                is LocationOutcome.Located ->
                    log("RelayLocation: answered ${request.requestID} — ${outcome.fix.summary}")

                is LocationOutcome.Refused ->
                    log("RelayLocation: refused ${request.requestID} — ${outcome.refusal.spoken}")
            }
            // Sending happens outside the lock, once settled is already true.
            link.send("location.result", outcome.payload(request.requestID))
        }
    }

    override fun onState(state: RelaydLink.State) {
        // Nothing to do here.
    }
}
