/*
 * Draws the wake-word enrolment sheet for whichever step the session is on, re-read on every
 * recomposition. The caller supplies all state holders and callbacks, so this class only reads
 * them and routes taps. Each step gets a header, and some steps also get a phrase, a wave and
 * buttons. Buttons call back into the session (prepare, stop, retry, accept, reject) or into the
 * caller's record, onClose and onEnrolled lambdas, and the session then moves stepState on. Wave
 * draws the microphone level from the session's level flow.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.wake.EnrolmentSession
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.wake.EnrolmentStep
import glass.relay.bridge.wake.WakeEngineChoice
import glass.relay.bridge.wake.WakeModelFault
import kotlinx.coroutines.flow.StateFlow

/** The body of the wake-word enrolment sheet: the prompt and actions for
 * whatever step the session is on. */
internal class WakeEnrolmentContent(
    val session: EnrolmentSession,
    val context: Context,
    val phrase: String,
    val record: () -> Unit,
    val onClose: () -> Unit,
    val onEnrolled: () -> Unit,
    val prefs: RelayPrefs,
    val stepState: State<EnrolmentStep>,
    val faultState: State<WakeModelFault?>,
    val micDenied: MutableState<Boolean>,
    val stuck: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading stepState.value during composition makes this call recompose whenever the step
        // changes. Holding it in a local lets the branches below smart-cast to read take, refusal
        // and answersTo.
        val step = stepState.value
        when (step) {
            is EnrolmentStep.Preparing -> {
                // The current fault, possibly null, is read from faultState here, and
                // session::prepare is passed on as a callback instead of being called.
                Preparing(
                    step.progress,
                    faultState.value,
                    session::prepare,
                )
            }

            is EnrolmentStep.Ready ->
                if (micDenied.value) {
                    // Without the microphone permission, point the user to the app settings.
                    StepHeader(
                        Icons.Outlined.MicOff,
                        stringResource(R.string.enrol_allow_microphone),
                    )
                    // This is the only action offered while the permission is denied, so recording
                    // cannot start until micDenied is cleared.
                    PillButton(
                        stringResource(R.string.voice_open_settings),
                        true,
                        true,
                        { openRelaySettings(context) },
                        "wake.open_settings",
                        ControlKind.LEAVE,
                    )
                } else {
                    // take picks both strings. Take 1 gives enrol_say_once and enrol_tap_say_tap,
                    // and any other take, such as 2, gives enrol_say_again and enrol_same_way.
                    StepHeader(
                        Icons.Outlined.Mic,
                        stringResource(
                            if (step.take == 1) {
                                R.string.enrol_say_once
                            } else {
                                R.string.enrol_say_again
                            },
                        ),
                        stringResource(
                            if (step.take == 1) {
                                R.string.enrol_tap_say_tap
                            } else {
                                R.string.enrol_same_way
                            },
                        ),
                    )
                    // Ready shows the phrase passed in to the constructor, while Confirm shows the
                    // session's answersTo instead.
                    HeroPhrase(phrase)
                    // Starting goes through the caller's record lambda, but stopping goes straight
                    // to session::stop. The first argument is false here and true while recording.
                    RecordButton(false, record)
                }

            is EnrolmentStep.Recording -> {
                StepHeader(
                    null,
                    stringResource(R.string.enrol_listening),
                    stringResource(R.string.enrol_tap_when_said),
                )
                // Passing true makes the wave follow session.level instead of staying flat.
                Wave(true, session.level)
                RecordButton(true, session::stop)
            }

            // Thinking is matched as a single value rather than with is. It shows no buttons, so
            // the sheet waits for the session to leave this step.
            EnrolmentStep.Thinking -> {
                StepHeader(Icons.Outlined.GraphicEq, stringResource(R.string.enrol_one_moment), emphasized = true)
            }

            is EnrolmentStep.Refused -> {
                // Once stuck is true, its text replaces the specific refusal message. Otherwise
                // refusalString picks the text from the refusal and session.recordingOn.
                StepHeader(
                    Icons.Outlined.WarningAmber,
                    stringResource(R.string.enrol_not_quite),
                    stringResource(
                        if (stuck.value) {
                            R.string.enrol_quieter_room
                        } else {
                            refusalString(
                                step.refusal,
                                session.recordingOn,
                            )
                        },
                    ),
                    live = true,
                )
                // Retry is always offered after a refusal, whether or not the user is stuck.
                PillButton(
                    stringResource(R.string.enrol_try_again),
                    true,
                    true,
                    session::retry,
                    "wake.try_again",
                    ControlKind.GO,
                )
                // When stuck, also offer to leave enrolment for later.
                if (stuck.value) {
                    // This second button shows only when stuck and closes the sheet through
                    // onClose, without retrying.
                    PillButton(
                        stringResource(R.string.enrol_later),
                        false,
                        true,
                        onClose,
                        "wake.later",
                        ControlKind.GO,
                        true,
                    )
                }
            }

            is EnrolmentStep.Confirm -> {
                StepHeader(
                    Icons.Outlined.CheckCircle,
                    stringResource(R.string.enrol_heard_you),
                    stringResource(R.string.enrol_both_times),
                )
                HeroPhrase(step.answersTo)
                // session.accept receives onEnrolled, so the caller's completion callback is
                // handed to the session and not called directly here.
                PillButton(
                    stringResource(R.string.enrol_use_this),
                    true,
                    true,
                    { session.accept(onEnrolled) },
                    "wake.use_this",
                    ControlKind.CONSENT,
                )
                // Rejecting goes back to the session through session::reject, while accepting goes
                // through session.accept above.
                PillButton(
                    stringResource(R.string.wake_screen_record_again),
                    false,
                    true,
                    session::reject,
                    "wake.record_again",
                    ControlKind.DELETE,
                    true,
                )
            }

            is EnrolmentStep.Done -> {
                // Falls back to the read-out phrase when no spoken form is known.
                StepHeader(
                    Icons.Outlined.CheckCircle,
                    stringResource(R.string.enrol_done),
                    stringResource(R.string.enrol_say_to_glasses, WakeEngineChoice.answersTo(prefs.wakeEnrolment?.spoken, prefs.agentName) ?: phrase),
                )
            }
        }
    }
}

/** The dictation wave, following the heard [level] while [live]; flat otherwise. */
@Composable
internal fun Wave(live: Boolean, level: StateFlow<Float>) {
    // level is collected even when not live, so the subscription stays the same, and only the
    // value drawn changes.
    val heard by level.collectAsState()
    // While not live the wave is drawn at 0f, whatever level was last heard.
    DictationWave(if (live) heard else 0f)
}
