/*
 * Callback that passes its stored date to onOpenRecord when invoked.
 */
package glass.relay.app.ui

private class DayOpenRecord(private val onOpenRecord: (String) -> Unit, private val date: String) : () -> Unit {
    override operator fun invoke() {
        onOpenRecord(date)
    }
}
