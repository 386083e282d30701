/*
 * Callback for a possibly null archive answer that takes no action.
 */
package glass.relay.app.ui

import glass.relay.bridge.day.DayArchive

internal object DayScreenLambda9 : (DayArchive.Answer?) -> Unit {
    override fun invoke(p1: DayArchive.Answer?) { }
}
