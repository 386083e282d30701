package glass.relay.app.ui

import glass.relay.bridge.goals.GrowthCommand
import glass.relay.bridge.goals.GrowthResult

/** Actions bundled together: ask, run a growth command, and upload. */
class GrowthActions(
    val ask: () -> Unit,
    val run: (GrowthCommand, (GrowthResult) -> Unit) -> Unit,
    val upload: suspend (ByteArray, Int, Int, String) -> String,
)
