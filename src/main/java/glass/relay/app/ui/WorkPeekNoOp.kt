package glass.relay.app.ui

import glass.relay.bridge.work.WorkLinkFailure
import glass.relay.bridge.work.WorkResult

/**
 * The confirmation a close send reports to. Closing needs no feedback, so the result is deliberately ignored.
 */
internal object WorkPeekNoOp : (WorkResult, WorkLinkFailure?) -> Unit {
    /**
     * Both arguments are dropped, so a failed close send surfaces nowhere.
     */
    override fun invoke(result: WorkResult, failure: WorkLinkFailure?) = Unit
}
