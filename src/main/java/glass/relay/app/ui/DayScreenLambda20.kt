/*
 * Callback that accepts any value, including null, and does nothing.
 */
package glass.relay.app.ui

internal object DayScreenLambda20 : (Any?) -> Unit {
    override fun invoke(p1: Any?) { }
}
