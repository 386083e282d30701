package glass.relay.bridge.onboarding

/**
 * Which way the setup journey leads on this device, with its stored [raw] form.
 */
enum class OnboardingHome(val raw: String) {
    Own("own"),
    Managed("managed"),
    ;

    companion object {
        /**
         * Stored text matching no [raw] value gives null rather than a default.
         */
        fun of(raw: String?): OnboardingHome? = entries.firstOrNull { it.raw == raw }
    }
}
