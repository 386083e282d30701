package glass.relay.bridge.people

/** The state of an import, polled until [isDone]. */
data class ImportState(
    val id: String,
    val kind: String,
    val state: String,
    val added: Int = 0,
    val merged: Int = 0,
    val skipped: Int = 0,
    val error: String? = null,
    val listId: String? = null,
    val skippedRows: List<SkippedRow> = emptyList(),
) {
    data class SkippedRow(val row: Int, val why: String)

    /** True once the import has finished or failed. */
    val isDone: Boolean get() = state == "done" || state == "failed"

    companion object {
        /** A missing state reads as `reading`; unreadable skipped rows leave the list empty. */
        fun decode(payload: Any?): ImportState? = PeopleJson.read {
            val o = PeopleJson.obj(payload)
            ImportState(
                id = PeopleJson.str(o, "id"),
                kind = PeopleJson.strOr(o, "kind"),
                state = PeopleJson.strOr(o, "state", "reading"),
                added = PeopleJson.int(o, "added", 0),
                merged = PeopleJson.int(o, "merged", 0),
                skipped = PeopleJson.int(o, "skipped", 0),
                error = PeopleJson.strNonEmpty(o, "error"),
                listId = PeopleJson.strNonEmpty(o, "list_id"),
                skippedRows = PeopleJson.read {
                    // This list sits in its own read, so a failure here falls back to an empty
                    // list instead of failing the whole state.
                    PeopleJson.list(o, "skipped_rows") { item ->
                        val r = PeopleJson.obj(item)
                        // The 0 default never reaches a SkippedRow, because a missing row throws
                        // just below. A row of 0 can only come from the payload.
                        val row = PeopleJson.int(r, "row", 0)
                        // A skipped row without its row number cannot be shown.
                        if (!r.has("row")) throw Unreadable()
                        SkippedRow(row, PeopleJson.str(r, "why"))
                    }
                } ?: emptyList(),
            )
        }
    }
}
