package glass.relay.app.ui

import glass.relay.bridge.day.Reminder

/**
 * The gesture of toggling a reminder's checkbox.
 *
 * @constructor
 *
 * @param tick Sets a reminder's done state
 * @param reminder The reminder
 */
internal class ReminderTickAction(
    private val tick: (Reminder, Boolean) -> Unit,
    private val reminder: Reminder,
) : () -> Unit {
    /** Turns the checkbox. */
    override fun invoke() = tick(reminder, !reminder.isDone)
}
