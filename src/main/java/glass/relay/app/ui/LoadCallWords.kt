package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.people.CallItem
import glass.relay.bridge.people.CallRecordings
import glass.relay.bridge.people.CallWords
import kotlin.text.Charsets

/**
 * Muat kata-kata satu rekaman dari kotak lewat pintu Relay.
 * `null` bila belum ada pintu, kotak tidak menjawab, atau statusnya bukan 200.
 */
internal fun loadCallWords(app: RelayApplication, item: CallItem): CallWords? {
    // Without a box door there is nothing to ask, so the result is null.
    val door = app.boxDoor() ?: return null
    // Any fetch result that is not BoxResult.Answered also yields null.
    val reply =
        (
            door.fetch(
                CallRecordings.wordsPath(item.id),
                headers = mapOf("Accept" to "application/json"),
                timeoutMs = 30_000,
            ) as? BoxResult.Answered
        )?.response ?: return null
    // Only exactly 200 is decoded; every other status, including other 2xx codes, gives null.
    return if (reply.status == 200) {
        CallWords.decode(reply.body.toString(Charsets.UTF_8))
    } else {
        null
    }
}
