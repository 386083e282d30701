/*
 * A callable click handler that passes the scratchpad's id to onOpenPad when invoked.
 */
package glass.relay.app.ui

import glass.relay.bridge.life.Scratchpad

internal class OpenPadClick(
    private val onOpenPad: (String) -> Unit,
    private val pad: Scratchpad,
) : () -> Unit {
    override fun invoke() {
        onOpenPad(pad.id)
    }
}
