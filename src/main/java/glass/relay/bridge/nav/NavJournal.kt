package glass.relay.bridge.nav

import glass.relay.bridge.diagnostics.AppAct

/**
 * How a `nav.request` exchange is recorded: one FLOW_STEP [AppAct] per step, every record tagged with
 * `flow == nav.request`.
 */
object NavJournal {
    /** The `flow` value that marks a `nav.request` exchange. */
    const val FLOW = "nav.request"

    /**
     * One step of a `nav.request` exchange, carrying the request's action and mode, the [outcome] when
     * given, and any [extra] attributes.
     */
    fun step(
        step: String,
        request: NavRequest,
        outcome: String? = null,
        atMs: Long,
        extra: Map<String, AppAct.Value> = emptyMap(),
    ): AppAct {
        val attrs =
            mutableMapOf<String, AppAct.Value>()
                .apply {
                    // extra goes in first, so any flow, step, action, mode or outcome key in it is
                    // overwritten.
                    putAll(extra)
                    put("flow", AppAct.Value.Id(FLOW))
                    put("step", AppAct.Value.Id(step))
                    // A request with no recognised action is recorded as "unknown".
                    put("action", AppAct.Value.Id(request.action?.wire ?: "unknown"))
                    put("mode", AppAct.Value.Id(request.mode.wire))
                    // The outcome key is left out entirely when outcome is null.
                    outcome?.let { put("outcome", AppAct.Value.Id(it)) }
                }
        return AppAct(AppAct.Kind.FLOW_STEP, atMs, attrs)
    }
}
