package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkAnchor

/**
 * A place inside a resource — a page, a line, a moment. `slide` wins over `page`, `page`
 * over `line`, `line` over `time`; all win over `path`. `differs` compares the transcript
 * line's start too, so two different transcript lines at the same `time` are still
 * different places.
 */
data class ViewerPlace(
    val path: String? = null,
    val page: Int? = null,
    val slide: Int? = null,
    val time: Double? = null,
    val line: OutputTranscriptLine? = null,
) {
    /**
     * Time compares by whole seconds, truncated: 12.3 and 12.9 are the same place, but 12.9 and
     * 13.0 differ. A time appearing or vanishing always counts as a change.
     */
    fun differs(next: ViewerPlace): Boolean =
        path != next.path || page != next.page || slide != next.slide ||
            line?.at != next.line?.at ||
            (time != null && next.time != null && time.toInt() != next.time.toInt()) ||
            (time == null && next.time != null) || (time != null && next.time == null)

    /** The same place stated as a note anchor. */
    val anchor: WorkAnchor?
        get() {
            // The checks run in precedence order, so the first non-null field decides the anchor.
            // Reordering them changes which anchor wins.
            slide?.let { return ViewerNotes.slide(it) }
            page?.let { return ViewerNotes.page(it) }
            line?.let { return ViewerNotes.audio(it.at, it.end, it.text) }
            time?.let { return ViewerNotes.time(it) }
            // A path becomes an area anchor only when no finer position is set.
            path?.let { return WorkAnchor(kind = "area", path = it) }
            return null
        }
}
