package glass.relay.bridge.life

/**
 * One automation from the box's automation engine, decoded from an
 * `automations` list entry. Equality covers every field, `results` included.
 */
data class AutomationRow(
    val id: String,
    /** The automation's short name. */
    val name: String,
    /** "active" / "paused". */
    val state: String,
    /** Whether the automation is on; decides the pause control. */
    val on: Boolean,
    /** Whether the automation has been approved. */
    val approved: Boolean,
    /** The one-line schedule description ("Weekdays at 9am"). */
    val whenLine: String,
    /** What runs. */
    val who: String,
    /** How it sends or doesn't ("Texts you for approval"). */
    val how: String,
    /** The latest run's time, as decoded by `Wire.date`. */
    val lastRunAt: Long? = null,
    /** The automation card, when the row carries one. */
    val cardID: String? = null,
    /** Run outcome counts. */
    val results: AutomationResults = AutomationResults(),
) {
    /**
     * The phone-side pause control: an active row offers pause; an approved,
     * paused row offers resume; anything else is carried to its card.
     */
    val control: Control
        get() = when {
            // `on` is checked first, so an on row offers Pause even when its state reads "paused"
            // or it isn't approved.
            on -> Control.Pause
            // Resume needs approval and a state of exactly "paused"; an unapproved paused row, or
            // any other state string, falls through to the card.
            approved && state == "paused" -> Control.Resume
            else -> Control.NeedsCard(cardID)
        }

    /** The schedule + source line the screen shows under the name. */
    val summary: String
        get() = listOf(whenLine, how).filter { it.isNotEmpty() }.joinToString(" · ")

    /**
     * How the phone-side pause control acts on the row: toggled in place
     * (pause / approved-resume), or carried to the automation's card.
     */
    sealed class Control {
        data object Pause : Control()
        data object Resume : Control()
        // `card` is null when the row had no non-empty `card_id`.
        data class NeedsCard(val card: String?) : Control()
    }
}
