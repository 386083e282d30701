/*
 * Callback that takes a string and does nothing when called.
 */
package glass.relay.app.ui

internal object DayScreenLambda1 : (String) -> Unit {
    override fun invoke(p1: String) {}
}
