package glass.relay.bridge.diagnostics

import glass.relay.bridge.oem.CaptureWatchdog

/**
 * Whether the wearer should be told that capture stopped.
 *
 * The line speaks when a recording has a finished gap newer than the last
 * one already told about.
 */
object CaptureStopped {
    /** Key for the end of the last gap the wearer was told about, epoch ms. */
    const val TOLD_KEY = "capture.stopped.told"

    data class Look(val tellNow: Boolean, val toldUntilMs: Long)

    /**
     * Judges the newest finished gap against what was already told. Only an
     * unhealthy report while recording can speak, and each gap is told once.
     */
    fun look(report: CaptureWatchdog.Report, toldUntilMs: Long, recording: Boolean): Look {
        val quiet = Look(tellNow = false, toldUntilMs = toldUntilMs)
        if (report.healthy || !recording) return quiet
        /**
         * Ongoing gaps are ignored, and only the latest finished end counts.
         */
        val newest = report.gaps.filter { !it.ongoing }.maxOfOrNull { it.toMs } ?: return quiet
        /**
         * An end equal to the told mark was already told, so it stays quiet.
         */
        if (newest <= toldUntilMs) return quiet
        /**
         * The newest end becomes the new told mark, so this gap is told only once.
         */
        return Look(tellNow = true, toldUntilMs = newest)
    }

    /**
     * Whether a restart should be brought to the front: capture is enabled,
     * the service is not running, and no permission is missing.
     */
    fun restartInFront(
        captureEnabled: Boolean,
        serviceRunning: Boolean,
        permissionsMissing: Boolean,
    ): Boolean = captureEnabled && !serviceRunning && !permissionsMissing
}
