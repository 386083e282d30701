package glass.relay.app.ui

import glass.relay.app.attach.AttachmentQueue
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.day.PhotoRoll
import glass.relay.bridge.diagnostics.AppEventKind
import glass.relay.bridge.diagnostics.AppEventOutcome

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hands the chosen photos to the attachment queue off the main thread; if any were added, records the ask, hands the queue over (with [reason] only when there is an ask line for the count) and opens Relay. */
internal suspend fun handOverPhotos(
    queue: AttachmentQueue,
    onOpenRelay: () -> Unit,
    chosen: List<PhotoRoll.Item>,
    jpegs: Map<String, File>,
    reason: String?,
) {
    // Runs on the IO dispatcher; the count is what hand added, so zero skips everything below.
    val count = withContext(Dispatchers.IO) { hand(chosen, jpegs, queue) }
    if (count == 0) return // nothing was added
    Telemetry.events.record(AppEventKind.Action, name = "photos.ask", outcome = AppEventOutcome.of("ok"))
    // The reason travels only when askLine has a line for this count; otherwise the queue gets
    // null.
    queue.handOver(if (PhotoRoll.askLine(count) != null) reason else null)
    onOpenRelay()
}
