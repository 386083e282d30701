package glass.relay.bridge.onboarding

import glass.relay.bridge.wake.WakeEngineChoice
import glass.relay.bridge.wake.WakeEnrolmentRecord
import glass.relay.bridge.wake.WakeSetupGap

/**
 * Whether the wake word still lacks a voice enrolment it needs.
 *
 * The engine decision is taken with no enrolment record, so it answers whether a recording is
 * needed at all; the gap is reported only when one is needed and none exists.
 */
public object WakeEnrolmentGap {
    public fun of(enrolment: WakeEnrolmentRecord?, name: String?): WakeSetupGap? =
        if (enrolment == null && WakeEngineChoice.decide(null, name).needsRecording) {
            WakeSetupGap.NotEnrolled
        } else {
            null
        }
}
