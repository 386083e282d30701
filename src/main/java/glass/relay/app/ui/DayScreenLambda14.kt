/*
 * Callback that takes a nullable string and does nothing with it.
 */
package glass.relay.app.ui

internal object DayScreenLambda14 : (String?) -> Unit {
    override fun invoke(p1: String?) { }
}
