package glass.relay.bridge.glasses

/**
 * One event on a multi-file pull. [Progress] carries the file index, the file count and a
 * percentage; [Landed] is one file arriving, with its device path and the path it was saved to.
 */
sealed class PullEvent {
    /**
     * Both events carry index and count, so each one places itself in the pull.
     */
    data class Progress(val index: Int, val count: Int, val percent: Int) : PullEvent()
    data class Landed(val index: Int, val count: Int, val devicePath: String, val savePath: String) : PullEvent()
}
