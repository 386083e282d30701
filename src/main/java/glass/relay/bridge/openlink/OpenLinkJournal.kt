package glass.relay.bridge.openlink

import glass.relay.bridge.diagnostics.AppAct

/**
 * Builds the journal entries for the steps of the open.link flow. Only the scheme,
 * host, step and outcome are recorded, never the full link.
 */
object OpenLinkJournal {
    const val FLOW = "open.link"

    fun step(
        step: String,
        scheme: String?,
        host: String?,
        outcome: String? = null,
        atMs: Long,
        extra: Map<String, AppAct.Value> = emptyMap(),
    ): AppAct {
        // The fixed keys are written after extra, so an extra entry named flow or step is
        // overwritten. A null scheme, host or outcome omits its key, so an extra entry of that
        // name stays.
        val fields = extra.toMutableMap()
        fields["flow"] = AppAct.Value.Id(FLOW)
        fields["step"] = AppAct.Value.Id(step)
        scheme?.let { fields["scheme"] = AppAct.Value.Id(it) }
        host?.let { fields["host"] = AppAct.Value.Id(it) }
        outcome?.let { fields["outcome"] = AppAct.Value.Id(it) }
        return AppAct(AppAct.Kind.FLOW_STEP, atMs, fields)
    }
}
