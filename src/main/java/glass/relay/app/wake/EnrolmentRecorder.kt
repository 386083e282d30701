package glass.relay.app.wake

import glass.relay.app.RelayApplication
import glass.relay.bridge.wake.EnrolmentSource
import kotlinx.coroutines.flow.StateFlow

/** Records enrolment audio from the glasses or the phone. */
interface EnrolmentRecorder {
    val source: EnrolmentSource
    val level: StateFlow<Float>

    /** Start taking audio. False means it could not start. */
    fun start(): Boolean

    /** Stop and hand over what was heard. */
    fun stop(): ShortArray

    companion object {
        /** By default the source follows whether the glasses' microphone is connected. */
        fun choose(
            app: RelayApplication,
            source: EnrolmentSource = EnrolmentSource.of(app.glasses.mic.connected()),
        ): EnrolmentRecorder =
            when (source) {
                // Only the Glasses source uses the glasses' microphone. Every other source falls
                // back to the phone.
                EnrolmentSource.Glasses -> GlassesEnrolmentRecorder(app.glasses.mic.door("meet"))
                else -> PhoneEnrolmentRecorder()
            }
    }
}
