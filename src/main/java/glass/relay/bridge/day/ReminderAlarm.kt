package glass.relay.bridge.day

data class ReminderAlarm(
    val identifier: String,
    val reminderId: String,
    val title: String,
    val body: String,
    val fireAt: Long,
) {
    /**
     * The unit separator keeps the fields apart; any change to time, title or body changes it.
     */
    val signature: String get() = "$fireAt\u001F$title\u001F$body"

    /**
     * Milliseconds from [from] until [fireAt], never less than one second.
     */
    fun delay(from: Long): Long = maxOf(1000L, (fireAt - from))
}
