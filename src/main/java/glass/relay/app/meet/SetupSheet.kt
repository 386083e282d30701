package glass.relay.app.meet

import glass.relay.app.RelayPrefs
import glass.relay.bridge.onboarding.MeetWhenReady
import glass.relay.bridge.onboarding.OnboardingStep
import glass.relay.bridge.onboarding.SetupBeat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Setup state in one place: the current onboarding step, its beats, how long a
 * meet wait has been kept, and requests to bring setup forward.
 *
 * It carries no behaviour, only the latest state.
 */
object SetupSheet {

    /**
     * Starts at Done, so nothing reads as setup in progress until a step is published.
     */
    private val _step = MutableStateFlow<OnboardingStep>(OnboardingStep.Done)
    val step: StateFlow<OnboardingStep> = _step.asStateFlow()

    /**
     * Zero means no wait is kept; forgetTap returns it to zero.
     */
    private val _waitingSince = MutableStateFlow(0L)
    val waitingSince: StateFlow<Long> = _waitingSince.asStateFlow()

    private val _raise = MutableStateFlow<Raise?>(null)
    val raise: StateFlow<Raise?> = _raise.asStateFlow()

    private val _beats = MutableStateFlow<List<SetupBeat>>(emptyList())
    val beats: StateFlow<List<SetupBeat>> = _beats.asStateFlow()

    /**
     * Publish the current step. The beats keep their last value unless new ones
     * are given.
     */
    fun published(step: OnboardingStep, beats: List<SetupBeat> = _beats.value) {
        // The step is set before the beats, so a collector of step alone can briefly see the
        // previous beats.
        _step.value = step
        _beats.value = beats
    }

    /** Restores when the meet wait started from the stored preferences. */
    fun load(prefs: RelayPrefs) {
        _waitingSince.value = prefs.meetWaitingSince
    }

    /** Keep waiting: stores the start time [MeetWhenReady.keeping] settles on for this tap. */
    fun keepTap(prefs: RelayPrefs, atMs: Long) {
        // Preferences are written before the flow, so an observer never sees a start time that
        // isn't stored.
        val since = MeetWhenReady.keeping(prefs.meetWaitingSince, atMs)
        prefs.meetWaitingSince = since
        _waitingSince.value = since
    }

    /** Forget the wait. */
    fun forgetTap(prefs: RelayPrefs) {
        prefs.forgetMeetWait()
        _waitingSince.value = 0L
    }

    /**
     * Ask the UI to bring setup forward. [startsOnArrival] is what the tap means,
     * carried along with the request.
     */
    fun raise(startsOnArrival: Boolean) {
        _raise.value = Raise(startsOnArrival)
    }

    /**
     * Clears the pending request; raise stays null until the next call to raise.
     */
    fun raised() {
        _raise.value = null
    }

    /** [serial] keeps two raises in a row distinct even when they carry the same flag. */
    data class Raise(val startsOnArrival: Boolean, val serial: Long = System.nanoTime())
}
