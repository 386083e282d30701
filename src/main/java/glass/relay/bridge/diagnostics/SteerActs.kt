package glass.relay.bridge.diagnostics

import glass.relay.bridge.steer.SteerAnswerer

/**
 * Records what Steer did, and nothing else of what it heard. This file only drops
 * a name outside [NAMES] and hands the rest to AppEvents.record.
 */
object SteerActs {
    /** The names that may be recorded: a name outside this set is dropped. */
    val NAMES: Set<String> = setOf(
        "steer.screen", "steer.go", "steer.point", "steer.tap", "steer.stop", "steer.picture",
    )

    fun record(act: SteerAnswerer.Act, events: AppEvents = AppEvents.shared) {
        if (act.name !in NAMES) return
        events.record(AppEventKind.Action, act.screen, act.name, act.outcome, fields = act.fields)
    }
}
