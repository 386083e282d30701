package com.pritezo.wearkit.apis.model.file

/**
 * Events emitted during a file-transfer session.
 */
sealed class WKFileTransferEvent {

    /**
     * Progress update for the file currently being transferred.
     *
     * @param index    Index of the current file in the batch.
     * @param count    Total number of files in the batch.
     * @param progress Transfer progress of the current file.
     * @param speed    Transfer speed.
     */
    class OnFileProgress(
        val index: Int,
        val count: Int,
        val progress: Int,
        val speed: Double,
    ) : WKFileTransferEvent()

    /**
     * Emitted when a single file has been transferred.
     */
    class OnFileCompleted(
        val index: Int,
        val count: Int,
        val devicePath: String,
        val savePath: String,
        val extraJson: String? = null,
    ) : WKFileTransferEvent()

    /**
     * Emitted once every file in the batch has been transferred.
     */
    class OnAllCompleted(
        val devicePaths: List<String>,
        val savePaths: List<String>,
    ) : WKFileTransferEvent()
}
