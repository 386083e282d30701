package glass.relay.bridge.door

/** Either the box's answer — whatever status it chose — or why there is no
 *  answer. The status is data, not an exception: a 404 or 403 is the endpoint
 *  answering, and is kept apart from [Failed]. */
sealed class BoxResult {
    data class Answered(val response: BoxResponse) : BoxResult()
    /**
     * No answer came back, so there is no status at all.
     */
    data class Failed(val failure: DoorFailure) : BoxResult()
}
