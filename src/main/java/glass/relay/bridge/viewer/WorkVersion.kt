package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkTested

/**
 * One version of the work, as seen on the phone: its number [n],
 * what changed, where it came from, what was made and how it tested.
 */
data class WorkVersion(
    val output: String? = null,
    val n: Int,
    val change: String? = null,
    val from: Int? = null,
    val madeAt: Long? = null,
    val size: Long? = null,
    val files: Int? = null,
    val kept: Boolean? = null,
    val commit: String? = null,
    val tested: WorkTested? = null,
    val picture: Boolean? = null
)
