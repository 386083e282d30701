package glass.relay.bridge.day

/**
 * Which of the phone's reminders Relay wakes the wearer for.
 *
 * Only a reminder with a clock time is ever armed, and only while it is still
 * open and in the future.
 */
object ReminderAlarms {

    /** At most this many alarms are planned. */
    const val CAP = 48

    /**
     * An alarm this planner may manage carries this prefix, so reconciling
     * never touches any other alarm.
     */
    const val PREFIX = "relay.reminder."

    /** The alarm identifier for one reminder. */
    fun identifier(reminderId: String): String = PREFIX + reminderId

    /**
     * A bare prefix with nothing after it still counts as ours.
     */
    fun isOurs(identifier: String): Boolean = identifier.startsWith(PREFIX)

    /**
     * What should be armed for [list] at [now].
     *
     * The alarms are derived from the input alone and their order is stable.
     * When more reminders are due than [CAP] allows, the soonest win.  An alarm
     * whose reminder has no usable approach line shows [dueNow] instead.
     */
    fun plan(list: ReminderList, now: Long, dueNow: String): List<ReminderAlarm> =
        list.reminders
            .filter { !it.isDone && it.dueClock && (it.dueAt ?: Long.MIN_VALUE) > now }
            .sortedWith(compareBy({ it.dueAt }, { it.createdAt }, { it.id }))
            .take(CAP)
            .map { reminder ->
                ReminderAlarm(
                    identifier(reminder.id),
                    reminder.id,
                    reminder.text.trim(),
                    reminder.approach.lineSequence().map { it.trim() }
                        .firstOrNull { it.isNotEmpty() } ?: dueNow,
                    reminder.dueAt!!,
                )
            }

    /**
     * What reaching [plan] takes, given what is [pending] now: the identifiers
     * to stop arming and the alarms to arm anew.
     *
     * Only Relay's own prefixed identifiers are considered for removal.
     */
    fun changes(
        pending: Map<String, String>,
        plan: List<ReminderAlarm>,
    ): Changes {
        // Only prefixed identifiers enter the comparison, so another app's alarm is never listed
        // for removal, even when nothing in the plan matches it.
        val ours = pending.filterKeys(::isOurs)
        val keep = plan.map { it.identifier }.toSet()
        // An alarm is armed again when it is not pending or its pending value differs from its
        // signature. A changed alarm keeps its identifier, so it appears in add but not in remove.
        // Remove is sorted so the output stays the same for the same input.
        return Changes(
            remove = ours.keys.filter { it !in keep }.sorted(),
            add = plan.filter { ours[it.identifier] != it.signature },
        )
    }

    /**
     * The alarms to arm and the identifiers to remove.  Empty means the device
     * is already exactly as it must be.
     */
    data class Changes(val remove: List<String>, val add: List<ReminderAlarm>) {
        val isEmpty: Boolean get() = remove.isEmpty() && add.isEmpty()
    }
}
