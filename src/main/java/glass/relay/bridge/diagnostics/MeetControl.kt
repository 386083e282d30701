package glass.relay.bridge.diagnostics

/**
 * Every control the Meet screen shows, with the wire name it is logged under.
 */
enum class MeetControl(val wire: String) {
    /**
     * The wire string, not the enum name, is logged: Proceed logs as "meet.continue", so changing
     * a wire value changes event names.
     */
    Proceed("continue"),
    Decline("decline"),
    Back("back"),
    Leave("leave"),
    AskAgain("ask_again"),
    Name("name"),
    Play("play"),
    KnowYes("know_yes"),
    KnowFix("know_fix"),
    KnowFixSend("know_fix_send"),
    ProgressAccept("progress_accept"),
    EmailMe("email_me"),
    CallMe("call_me"),
    TextMe("text_me"),
    CalendarOffer("calendar_offer"),
    FinanceOffer("finance_offer"),
    FitnessAim("fitness_aim"),
    FitnessOffer("fitness_offer"),
    PeopleOffer("people_offer"),
    ;

    /** The operation name carried on the app event for this tap. */
    val eventName: String get() = "meet.$wire"

    /**
     * A tap, carrying the frame that put the button on screen.
     *
     * A frame id that cannot be held is left out rather than replaced, and the tap then carries no
     * outcome.
     */
    fun event(fid: String?): AppEvent.Draft {
        // An unheld frame id gives null, so the tap logs with neither fid nor outcome instead of
        // an invented id.
        val frame = MeetEvents.frameId(fid)
        return AppEvent.Draft(
            kind = AppEventKind.Action,
            name = eventName,
            outcome = if (frame == null) null else AppEventOutcome.Ok,
            fid = frame,
        )
    }
}
