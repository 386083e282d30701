package glass.relay.app.telemetry

import glass.relay.bridge.diagnostics.AlertTrail
import glass.relay.bridge.diagnostics.AppEventTapStyle

/** Records control taps, and lets an explicitly named tap take over the fallback entry of the same press. */
object Taps {
    /** A pending control: the entry it made and where it was pressed, held only across the act. */
    private class Pending(val eid: String?, val screen: String?) {
        /** Set once an explicit tap has claimed this entry. */
        var claimed = false
    }

    private var pending: Pending? = null

    /** The fallback path. */
    fun leaf(fallbackId: String, style: AppEventTapStyle, action: () -> Unit) {
        val screen = Telemetry.events.currentScreen
        val eid = Telemetry.events.tap(fallbackId, style, screen)
        TapWatch.answered()
        AlertTrail.shared.answered(fallbackId)
        val prior = pending
        pending = Pending(eid, screen)
        try {
            action()
        } finally {
            // The outer press is restored even if the action throws, so nested leaf calls do not
            // lose it.
            pending = prior
        }
    }

    /** The preferred path: renames the pending fallback entry when there is one. */
    fun explicit(id: String, style: AppEventTapStyle, action: () -> Unit) {
        val prior = pending
        // An already claimed press is not logged again.
        when {
            prior != null && !prior.claimed && prior.eid != null -> {
                // The claim is set before the rename, so a second explicit tap in the same press
                // logs nothing.
                prior.claimed = true
                // If the rename fails, a new entry is logged on the screen where the press began.
                if (!Telemetry.events.renameTap(prior.eid, id, style)) {
                    Telemetry.events.tap(id, style, prior.screen)
                }
            }
            // With no pending press, or one without an entry, a plain tap is logged on the current
            // screen.
            prior == null || !prior.claimed -> Telemetry.events.tap(id, style)
        }
        TapWatch.answered()
        AlertTrail.shared.answered(id)
        action()
    }

    fun toggled(id: String, on: Boolean) {
        Telemetry.events.toggle(id, on)
        TapWatch.answered()
    }

    fun submitted(field: String) {
        Telemetry.events.inputSubmit(field)
        TapWatch.answered()
    }
}
