/*
 * Turns file transfer events into PullEvent progress and landing reports, with index and count
 * passed through unchanged. The all-completed event is only logged, as landed paths against
 * requested paths.
 */
package glass.relay.app.glasses

import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import glass.relay.bridge.glasses.PullEvent
import io.reactivex.rxjava3.functions.Consumer

internal class WearKitGlassesPullAlbum2(
    private val events: (PullEvent) -> Unit, private val glasses: WearKitGlasses
) : Consumer<WKFileTransferEvent> {
    override fun accept(event: WKFileTransferEvent) {
        // With five device paths and four save paths the log reads "4 of 5 files landed". Any
        // other event kind is ignored.
        when (event) {
            is WKFileTransferEvent.OnFileProgress -> events(PullEvent.Progress(event.index, event.count, event.progress))
            is WKFileTransferEvent.OnFileCompleted -> events(PullEvent.Landed(event.index, event.count, event.devicePath, event.savePath))
            is WKFileTransferEvent.OnAllCompleted -> glasses.log("RelayImport: ${event.savePaths.size} of ${event.devicePaths.size} files landed")
        }
    }
}
