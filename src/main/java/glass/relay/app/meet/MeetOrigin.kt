package glass.relay.app.meet

/**
 * What put Meet on screen.
 */
enum class MeetOrigin {
    Setup,

    FinishSettingUp,

    SetUpRest,

    /** From Settings. */
    GlassesLater,

    Relaunch,
}
