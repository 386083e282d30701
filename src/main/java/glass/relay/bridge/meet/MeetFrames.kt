package glass.relay.bridge.meet

/**
 * The Meet frame types, named once: the ones the phone writes ([OUTBOUND])
 * and the ones it reads ([INBOUND]).
 */
object MeetFrames {
    /* ── phone → box ── */
    const val START = "meet.start"
    const val PREPARE = "meet.prepare"
    const val CHAPTER = "meet.chapter"
    const val EVENT = "meet.event"
    const val ACTION = "meet.action"
    const val END = "meet.end"
    const val MODE = "meet.mode"

    /** Frame types the phone sends. */
    val OUTBOUND = listOf(START, PREPARE, CHAPTER, EVENT, ACTION, END, MODE)

    /* ── box → phone ── */
    const val STATE = "meet.state"
    const val CARD = "meet.card"
    const val PROOF = "meet.proof"
    const val NEED = "meet.need"
    const val DONE = "meet.done"

    /** Frame types the phone listens to. */
    val INBOUND = setOf(STATE, CARD, PROOF, NEED, DONE)
}
