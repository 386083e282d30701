package glass.relay.app.ui

import glass.relay.bridge.life.ScratchpadCommand
import glass.relay.bridge.life.ScratchpadState

/**
 * The scratchpad keeper's wiring: its current state, a request callback and a command sink.
 */
class Keeper(
    /** The current scratchpad state, if any. */
    val state: ScratchpadState?,
    /** Asks the keeper for an update. */
    val ask: () -> Unit,
    /** Sends a scratchpad command for the given id. */
    val command: (ScratchpadCommand, id: String) -> Unit,
)
