package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.feed.DoneWire
import glass.relay.bridge.jobs.DoneCard

/** A done job's card, read from the Box. Null when there is no door or no
 *  card; a failed read is reported back to the application. */
internal fun fetchDoneCard(context: RelayApplication, jobId: String): DoneCard? {
    val door = context.boxDoor() ?: return null
    val (body, outcome) = door.json(DoneWire.cardPath(jobId), 15_000L)
    // A failure is reported but does not return early, so the returned body still goes to
    // DoneWire.card.
    if (outcome is BoxResult.Failed) context.doorFailed(door)
    return DoneWire.card(body)
}
