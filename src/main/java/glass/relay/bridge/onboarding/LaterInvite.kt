package glass.relay.bridge.onboarding

/**
 * A "finish up later" invite: its headline key, whether it can be dismissed, and its glyph.
 */
enum class LaterInvite(val lineKey: String, val dismissable: Boolean, val glyph: OnboardingGlyph) {
    /**
     * The three meet cards can never be dismissed; of these, only FinishSettingUp is still drawn
     * at the foot.
     */
    MeetReady("setup_ready_title", false, OnboardingGlyph.Ai),
    MeetSettingUp("setup_ready_setting_up", false, OnboardingGlyph.Ai),
    FinishSettingUp("meet_finish_setting_up", false, OnboardingGlyph.Ai),
    ConnectGlasses("glasses_arrive_title", true, OnboardingGlyph.Glasses),
    GlassesLater("meet_try_your_glasses", true, OnboardingGlyph.Glasses),
    SetUpRest("meet_set_up_the_rest", true, OnboardingGlyph.Ai),
    AddNumber("setup_number_card", true, OnboardingGlyph.PhoneNumber);

    /** Whether the invite is drawn at the foot: every dismissable one, plus the finish-setting-up card. */
    val drawnAtFoot: Boolean get() = dismissable || this == FinishSettingUp

    companion object {
        /**
         * The invite by precedence: the meet card's state first, then the finish card, connecting
         * glasses, the rest of setup, trying glasses later, and adding a number. Null when none applies.
         */
        fun of(
            meet: MeetWhenReady.Card,
            finishCard: Boolean,
            glassesLater: Boolean,
            setUpRest: Boolean,
            addsNumber: Boolean = false,
            connectGlasses: Boolean = false,
        ): LaterInvite? = when {
            // A Ready or SettingUp meet card wins over every flag; only Card.None lets the flags
            // decide.
            meet == MeetWhenReady.Card.Ready -> MeetReady
            meet == MeetWhenReady.Card.SettingUp -> MeetSettingUp
            finishCard -> FinishSettingUp
            // Precedence follows this list, not the declaration or parameter order:
            // connectGlasses, though last in the signature, comes first, and setUpRest outranks
            // glassesLater.
            connectGlasses -> ConnectGlasses
            setUpRest -> SetUpRest
            glassesLater -> GlassesLater
            addsNumber -> AddNumber
            else -> null
        }
    }
}
