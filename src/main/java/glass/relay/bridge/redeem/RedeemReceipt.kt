package glass.relay.bridge.redeem

import glass.relay.bridge.onboarding.OnboardingHome

/**
 * Both redeem-time fields are nullable, and home defaults to absent.
 */
data class RedeemReceipt(
    val serial: Serial,
    val redeemedAt: Long?,
    /** Время редима, готовое к показу. */
    val redeemedAtText: String?,
    val already: Boolean,
    /** Снимок онбординга; может отсутствовать. */
    val home: OnboardingHome? = null,
)
