package glass.relay.app.wake

import glass.relay.bridge.glasses.GlassesMicStream
import glass.relay.bridge.wake.EnrolmentSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Records an enrolment take from the glasses' mic.
 *
 * The mic itself is [GlassesMicStream]. This holds it for the length of the
 * take and releases it on [stop].
 */
class GlassesEnrolmentRecorder(private val door: GlassesMicStream) : EnrolmentRecorder {

    /**
     * A fresh buffer per recorder keeps one take's samples separate from another's.
     */
    private val takes = Takes()

    override val source: EnrolmentSource = EnrolmentSource.Glasses
    override val level: StateFlow<Float> = takes.level

    /** Starts streaming the glasses' mic into [takes]. */
    override fun start(): Boolean = door.start(takes::keep)

    override fun stop(): ShortArray {
        // The glasses' mic is released on every stop, before the samples are collected.
        door.release()
        return takes.take()
    }
}
