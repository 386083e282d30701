/*
 * Turns the result of each glasses voice start, voice stop and call-route command into one app
 * event of kind GlassesCmd, named by the matching constant. Each recording method builds a mutable
 * attribute map that holds the model id. It adds err and status only when there is a refusal or a
 * status to show, chooses an outcome, and passes both to events.record. started takes its outcome
 * from outcome(), which sorts refusal names, while stopped and callRouted decide theirs inline.
 */
package glass.relay.bridge.diagnostics

import glass.relay.bridge.glasses.GlassesMicRefusal

// Records the glasses' voice and call-route commands as app events.
object GlassesMicEvents {
    // Operation names the events are recorded under.
    const val START = "voice.start"
    const val STOP = "voice.stop"
    const val CALL = "call.route"

    fun started(door: String, refusal: GlassesMicRefusal?, ms: Long, model: String,
        events: AppEvents = AppEvents.shared) {
        val attributes = mutableMapOf<String, AppEventValue>(
            "door" to AppEventValue.Id(if (AppEventRules.isIdentifier(door)) door else "other"),
            "via" to AppEventValue.Id("aibuds"),
            "model" to AppEventValue.Id(model),
        )
        refusal?.let { attributes["err"] = AppEventValue.Id(it.err) }
        // Status is added only when there is a refusal and it carries one; a null refusal adds
        // neither err nor status.
        refusal?.status?.let { attributes["status"] = AppEventValue.Whole(it.toLong()) }
        events.record(kind = AppEventKind.GlassesCmd, name = START, outcome = outcome(refusal), ms = ms, fields = attributes)
    }

    fun stopped(answered: Boolean, status: Int?, ms: Long, model: String,
        events: AppEvents = AppEvents.shared) {
        val attributes = mutableMapOf<String, AppEventValue>(
            "via" to AppEventValue.Id("aibuds"),
            "model" to AppEventValue.Id(model),
        )
        val outcome: AppEventOutcome
        // The checks run in order, so a missing answer is a timeout even when a status is passed;
        // answered with status 3 is Refused with err "rejected", and answered with 0 or null is
        // Ok.
        if (!answered) {
            outcome = AppEventOutcome.Timeout
            attributes["err"] = AppEventValue.Id("timeout")
        } else if (status != null && status != 0) {
            outcome = AppEventOutcome.Refused
            attributes["err"] = AppEventValue.Id("rejected")
        } else {
            outcome = AppEventOutcome.Ok
        }
        // Any non-null status is kept, whatever the outcome.
        status?.let { attributes["status"] = AppEventValue.Whole(it.toLong()) }
        events.record(kind = AppEventKind.GlassesCmd, name = STOP, outcome = outcome, ms = ms, fields = attributes)
    }

    enum class CallRefusal(val wire: String) {
        NoHeadset("no_headset"),
        RouteRefused("route_refused"),
        LinkDown("link_down"),
    }

    fun callRouted(refusal: CallRefusal?, ms: Long, model: String,
        events: AppEvents = AppEvents.shared) {
        val attributes = mutableMapOf<String, AppEventValue>("model" to AppEventValue.Id(model))
        // err holds the wire name, so LinkDown is recorded as err "link_down" with outcome
        // Timeout.
        refusal?.let { attributes["err"] = AppEventValue.Id(it.wire) }
        val outcome = when (refusal) {
            // A link that is down is recorded as a timeout; every other refusal as refused.
            null -> AppEventOutcome.Ok
            CallRefusal.LinkDown -> AppEventOutcome.Timeout
            else -> AppEventOutcome.Refused
        }
        events.record(kind = AppEventKind.GlassesCmd, name = CALL, outcome = outcome, ms = ms, fields = attributes)
    }

    fun outcome(refusal: GlassesMicRefusal?): AppEventOutcome =
        // Sorts a refusal's `err` into the outcome it is recorded under; unknown names count as failures.
        when (refusal?.err) {
            null -> AppEventOutcome.Ok
            "rejected", GlassesMicRefusal.busy.err, "state", "conflict", "battery", "incoming" -> AppEventOutcome.Refused
            "timeout", "no_data", GlassesMicRefusal.noAudio.err -> AppEventOutcome.Timeout
            GlassesMicRefusal.yield.err, GlassesMicRefusal.notConnected.err, GlassesMicRefusal.unsupported.err, GlassesMicRefusal.mainThread.err -> AppEventOutcome.Skipped
            else -> AppEventOutcome.Failed
        }
}
