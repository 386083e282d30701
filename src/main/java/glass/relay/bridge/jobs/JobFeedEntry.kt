package glass.relay.bridge.jobs

/** One row of the jobs feed: only displayable fields. A row either asks ([asking]) or shows its
 *  latest [line]; [startedAtMs] marks a just-started job and [unreachable] a session that can't
 *  be reached. */
data class JobFeedEntry(
    val rowID: String,
    val title: String? = null,
    val line: String? = null,
    val startedAtMs: Long? = null,
    val asking: Boolean = false,
    val unreachable: Boolean = false,
    val thumbnailJob: String? = null,
)
