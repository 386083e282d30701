package glass.relay.bridge.people

import org.json.JSONObject

/**
 * `crm.state` — the leads plus the little environment around them.
 *
 * - [total] is the lead count reported by the server; [leads] is one page of them.
 * - [pipeline] is the per-stage sums.
 * - [waiting] is the inbox rows.
 */
data class CrmState(
    val leads: List<LeadRow> = emptyList(),
    val cursor: String? = null,
    val total: Int = 0,
    val pipeline: List<StageSum> = emptyList(),
    val lists: List<ListRow> = emptyList(),
    val waiting: List<WaitingRow> = emptyList(),
    val filter: Filter = Filter(),
) {
    /** The filter the server echoed back, null = none. */
    data class Filter(
        val stage: String? = null,
        val temp: String? = null,
        val listId: String? = null,
        val waiting: Boolean? = null,
    ) {
        /** True when nothing is filtered — the "All leads" view. */
        val isEmpty: Boolean get() = stage == null && temp == null && listId == null && waiting != true
    }

    companion object {
        /** Decode a `crm.state` payload. A missing `filter` object decodes as no filter. */
        fun decode(payload: Any?): CrmState? = PeopleJson.read {
            val o = PeopleJson.obj(payload)
            // A missing filter object becomes an empty one, so every field below reads as absent
            // and the filter decodes as the "All leads" view.
            val fo = o.optJSONObject("filter") ?: JSONObject()
            CrmState(
                leads = PeopleJson.list(o, "leads", LeadRow::decode),
                cursor = PeopleJson.strNonEmpty(o, "cursor"),
                total = PeopleJson.int(o, "total", 0),
                pipeline = PeopleJson.list(o, "pipeline", StageSum::decode),
                lists = PeopleJson.list(o, "lists", ListRow::decode),
                waiting = PeopleJson.list(o, "waiting", WaitingRow::decode),
                filter = Filter(
                    stage = PeopleJson.strNonEmpty(fo, "stage"),
                    temp = PeopleJson.strNonEmpty(fo, "temp"),
                    listId = PeopleJson.strNonEmpty(fo, "list_id"),
                    waiting = PeopleJson.boolOpt(fo, "waiting"),
                ),
            )
        }

        /**
         * `crm.request` body — every field optional; null or blank values are left out.
         */
        fun request(
            stage: String? = null,
            temp: String? = null,
            listId: String? = null,
            waiting: Boolean? = null,
            after: String? = null,
            limit: Int? = null,
        ): JSONObject = JSONObject().apply {
            // Blank strings such as "" or "  " are left out, so an empty key never reaches the
            // server.
            CrmWire.nonEmpty(stage)?.let { put("stage", it) }
            CrmWire.nonEmpty(temp)?.let { put("temp", it) }
            CrmWire.nonEmpty(listId)?.let { put("list_id", it) }
            // Unlike the strings, false is sent rather than dropped, and only null leaves waiting
            // out. On decode, a false waiting still counts as unfiltered in isEmpty.
            if (waiting != null) put("waiting", waiting)
            CrmWire.nonEmpty(after)?.let { put("after", it) }
            // Clamp the page size to 1..200.
            if (limit != null) put("limit", limit.coerceIn(1, 200))
        }
    }
}
