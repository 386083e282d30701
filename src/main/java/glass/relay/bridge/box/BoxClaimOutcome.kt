package glass.relay.bridge.box

/**
 * A settled claim reply: the box and its token, or the fault.
 */
sealed class BoxClaimOutcome {
    data class Claimed(val record: BoxRecord, val token: String) : BoxClaimOutcome() {
        // The token stays out of the text form.
        override fun toString(): String = "Claimed(${record.boxId})"
    }

    data class Refused(val fault: BoxClaimFault) : BoxClaimOutcome()
}
