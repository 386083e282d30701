package glass.relay.bridge.onboarding

/**
 * Whether the user set the app up on the phone alone, without glasses.
 */
object PhoneOnlySetup {
    /**
     * String key of the phone-only answer.
     */
    const val ANSWER_KEY = "onboarding_phone_only"

    /**
     * Key under which the choice is stored.
     */
    const val KEY = "onboarding.phoneOnly"

    /**
     * Choosing phone-only turns on talking on the phone.
     */
    const val TURNS_ON_TALK_ON_PHONE = true

    /**
     * Whether phone-only still applies: chosen and no glasses paired.
     */
    fun stands(
        chosen: Boolean,
        glassesPaired: Boolean,
    ): Boolean = chosen && !glassesPaired

    /**
     * String key for the glasses row.
     */
    fun glassesRowKey(chosen: Boolean): String = if (chosen) "settings_add_glasses" else "onboarding_glasses_not_set_up"

    /**
     * What "later" means at [on]: skipping the glasses at
     * [OnboardingStep.ConnectGlasses], putting setup down elsewhere.
     */
    fun later(on: OnboardingStep): LaterAnswer = if (on == OnboardingStep.ConnectGlasses) LaterAnswer.SkipGlasses else LaterAnswer.PutDown

    /**
     * What choosing "later" leads to.
     */
    enum class LaterAnswer {
        /**
         * later returns this for every step except ConnectGlasses.
         */
        PutDown,
        /**
         * Only later at ConnectGlasses gives this.
         */
        SkipGlasses,
    }
}
