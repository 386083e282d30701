package glass.relay.bridge.voice

import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventValue
import glass.relay.bridge.diagnostics.AppEvents

/** A voice event for the app event log. */
data class LiveTextEvent(
    val name: String,
    val fields: Map<String, AppEventValue>,
) {
    /**
     * Writes to the shared log unless another is given, always under the Voice kind.
     */
    fun record(events: AppEvents = AppEvents.shared) {
        events.record(
            kind = AppEventKind.Voice,
            name = name,
            fields = fields,
        )
    }

    /**
     * Each factory fixes its event's name and field keys, so events of one kind share one shape.
     */
    companion object {
        /** A turn started; `who` carries the cue's wire name. */
        fun turnStarted(cue: HaloTurns.Cue): LiveTextEvent = LiveTextEvent(
            name = "turn_start",
            fields = mapOf("who" to AppEventValue.id(cue.wire)),
        )

        /** A turn ended: the engine state and whether a Live Text transcript was shown. */
        fun turnEnded(
            engine: LiveTextEngine,
            shown: Boolean,
        ): LiveTextEvent = LiveTextEvent(
            name = "live_text",
            fields = mapOf(
                "engine" to AppEventValue.id(engine.wire),
                "shown" to AppEventValue.flag(shown),
            ),
        )
    }
}
