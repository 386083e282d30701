package glass.relay.app.ui

import glass.relay.bridge.glasses.ImportState

/** Only the terminal import states get a notice; every other state gets null. */
object ImportNotice {
    /**
     * Done carries the copied count and Failed carries its reason's name after the colon.
     */
    fun of(state: ImportState): String? = when (state) {
        is ImportState.Done -> "done:${state.copied}"
        is ImportState.Failed -> "failed:${state.why.name}"
        else -> null
    }
}
