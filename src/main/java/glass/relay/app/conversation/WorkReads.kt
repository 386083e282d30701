package glass.relay.app.conversation

import glass.relay.app.RelayApplication
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.door.BoxResult
import glass.relay.bridge.door.DoorFailure
import glass.relay.bridge.feed.FeedFault
import glass.relay.bridge.work.WorkBoardRead
import glass.relay.bridge.work.WorkReader
import glass.relay.bridge.work.WorkWire

/**
 * Reads the Work list the box carries, each time someone asks.
 *
 * If there is no box to reach and none can be dialled, the answer is that there
 * is nothing here, not that the read failed.
 */
object WorkReads {

    private const val TAG = "RelayWork"

    private val JSON_ACCEPT = mapOf("Accept" to "application/json")

    /**
     * The board, as carried at the moment of asking. A failed read is retried
     * once.
     */
    fun board(app: RelayApplication): WorkBoardRead {
        val canDial = app.boxes.pairing.canDial
        // With no door, the read is Failed when one could be dialled and Absent when there is
        // nothing to reach.
        var whereTo = app.boxDoor() ?: return if (canDial) {
            WorkBoardRead.Failed(FeedFault.CannotReach)
        } else {
            WorkBoardRead.Absent
        }
        var call = whereTo.fetch(
            path = "/v1/work",
            headers = JSON_ACCEPT,
            timeoutMs = 15_000,
        )
        var answer = outcome(call)
        // Any Failed answer gets one second try, through whatever door boxDoor gives now. That
        // includes a bad status or a body that cannot be parsed.
        if (answer is WorkBoardRead.Failed) {
            // Only a transport failure marks the door as failed.
            if (call is BoxResult.Failed) app.doorFailed(whereTo)
            // If no door is left after the failure, the first failure stands.
            whereTo = app.boxDoor() ?: return answer
            call = whereTo.fetch(
                path = "/v1/work",
                headers = JSON_ACCEPT,
                timeoutMs = 15_000,
            )
            answer = outcome(call)
        }
        // Only the last call is checked here. A transport failure on the first try was marked
        // above.
        if (call is BoxResult.Failed) {
            app.doorFailed(whereTo)
            Diag.w(TAG, "work: the Work list could not be read: ${call.failure.logLine}")
        }
        return answer
    }

    /**
     * Asleep is kept apart. Every other transport failure becomes CannotReach.
     */
    private fun outcome(call: BoxResult): WorkBoardRead = when (call) {
        is BoxResult.Failed -> WorkBoardRead.Failed(
            if (call.failure == DoorFailure.Asleep) FeedFault.Asleep else FeedFault.CannotReach,
        )
        is BoxResult.Answered -> {
            val whole = call.response
            when {
                // No Work list on the box is Absent, not a fault.
                WorkReader.noWork(whole.status, whole.header("Content-Type")) ->
                    WorkBoardRead.Absent
                // Any other non-ok status is a read fault, and so is a body WorkWire cannot parse.
                !whole.ok -> WorkBoardRead.Failed(FeedFault.CouldNotRead)
                else -> {
                    val carried = WorkWire.board(whole.body.toString(Charsets.UTF_8))
                    if (carried != null) {
                        WorkBoardRead.Board(carried)
                    } else {
                        WorkBoardRead.Failed(FeedFault.CouldNotRead)
                    }
                }
            }
        }
    }
}
