package glass.relay.app.ui

import glass.relay.app.attach.AttachmentQueue
import glass.relay.bridge.day.PhotoRoll
import java.io.File

/** Hands a single item to the attachment queue; returns how many were added. */
private fun addTargetToQueue(
    target: PhotoRoll.Item,
    files: Map<String, File>,
    queue: AttachmentQueue,
): Int = hand(listOf(target), files, queue)
