package glass.relay.bridge.diagnostics

/**
 * A prior process exit and its detail.
 *
 * @param trace the raw crash/ANR detail; null when none.
 * @param pid the id of the dead process.
 * @param cause a coarse kill cause such as "oem"/"user"/"freezer"; null when not resolved.
 * @param nativeFrames the native stack frames; empty when none.
 * @param blockedOn the frame the stuck thread was blocked on; null when absent.
 */
data class ExitRecord(
    val reason: ExitReason,
    val timestampMs: Long,
    val status: Int,
    val trace: String? = null,
    val pid: Int = 0,
    val cause: String? = null,
    val nativeFrames: List<String> = emptyList(),
    val blockedOn: CrashStack.Frame? = null,
)
