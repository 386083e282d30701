/*
 * Applies each consent verdict: the recording controller gets its capture flag first, then the
 * state takes the question and reason and is published.
 */
package glass.relay.bridge

import glass.relay.bridge.consent.ConsentGate

import kotlinx.coroutines.flow.FlowCollector

internal class ConsentVerdictCollector(private val service: RelayCaptureService) : FlowCollector<ConsentGate.Verdict> {
    override suspend fun emit(value: ConsentGate.Verdict) {
        service.recording.setConsent(value.capture)
        service._state.value = service._state.value.copy(
            consentQuestion = value.question,
            consentWhy = value.why,
        )
        service.publish()
    }
}
