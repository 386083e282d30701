/*
 * Invoking this passes the date it was built with to onOpenRecord.
 */
package glass.relay.app.ui

private class DayRowOpenRecord(private val onOpenRecord: (String) -> Unit, private val date: String) : () -> Unit {
    override operator fun invoke() {
        onOpenRecord(date)
    }
}
