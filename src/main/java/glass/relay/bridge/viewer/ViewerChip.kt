package glass.relay.bridge.viewer

/** One row of the viewer chip: a version number and an optional change note. */
data class ViewerChip(
    val version: Int,
    val change: String?,
)
