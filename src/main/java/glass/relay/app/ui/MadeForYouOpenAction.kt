/*
 * A zero-argument action that passes the captured scratchpad's id to onOpen.
 */
package glass.relay.app.ui

import glass.relay.bridge.life.Scratchpad

private class MadeForYouOpenAction(
    private val onOpen: (String) -> Unit,
    private val pad: Scratchpad,
) : () -> Unit {
    override fun invoke() {
        onOpen(pad.id)
    }
}
