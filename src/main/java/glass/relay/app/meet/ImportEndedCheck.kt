package glass.relay.app.meet

import glass.relay.bridge.glasses.ImportState

/** Returns true once an import is done or has failed. */
internal class ImportEndedCheck {
    /**
     * Every other ImportState returns false, so only these two end an import.
     */
    operator fun invoke(state: ImportState): Boolean =
        state is ImportState.Done || state is ImportState.Failed
}
