package glass.relay.bridge.onboarding

import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.account.AccountState

/**
 * The opening invite on the launch screen: sign in, redeem an order, resume onboarding, or a
 * finish-up-later card.
 */
sealed class LaunchInvite {
    /** No session yet: the invite to sign in and set up the glasses. */
    data object SignIn : LaunchInvite()

    /** Signed in but without a receipt: the invite to find the order. */
    data object Redeem : LaunchInvite()

    /** Onboarding paused at [step]. */
    data class Resume(val step: OnboardingStep) : LaunchInvite()

    /** A finish-up-later card. */
    data class Later(val card: LaterInvite) : LaunchInvite()

    /** The headline's localization key. */
    val lineKey: String get() = when (this) {
        SignIn -> SIGN_IN_KEY
        Redeem -> REDEEM_KEY
        is Resume -> RESUME_KEY
        is Later -> card.lineKey
    }

    val glyph: OnboardingGlyph? get() = when (this) {
        SignIn -> OnboardingGlyph.Glasses
        Redeem -> OnboardingGlyph.GlassesCode
        is Resume -> step.glyph
        is Later -> card.glyph
    }

    /** Only the sign-in invite is shown as the hero. */
    val hero: Boolean get() = this == SignIn

    val dismissable: Boolean get() = this is Later && card.dismissable

    val drawnAtFoot: Boolean get() = this is Later && card.drawnAtFoot

    companion object {
        const val SIGN_IN_KEY = "launch_set_up_your_glasses"
        const val REDEEM_KEY = "launch_find_your_order"
        const val RESUME_KEY = "onboarding_resume"

        /**
         * The opening invite from the account: none when there is a box, the sign-in invite without
         * a session, the redeem invite when the session has no receipt.
         */
        fun of(account: AccountState, hasBox: Boolean): LaunchInvite? {
            // Having a box suppresses the invite even with no session.
            if (hasBox) return null
            val session: AccountSession? = account.session
            return when {
                session == null -> SignIn
                // A session that already holds a receipt gets no invite.
                session.receipt == null -> Redeem
                else -> null
            }
        }

        /**
         * The invite for an onboarding trip at [step]: none once it is done, sign-in before signing in,
         * redeem at the redeem step, and otherwise resume when the step offers it.
         */
        fun of(step: OnboardingStep): LaunchInvite? = when (step) {
            OnboardingStep.Done -> null
            OnboardingStep.Welcome, OnboardingStep.SignIn -> SignIn
            OnboardingStep.Redeem -> Redeem
            // With no else branch, a new step must be placed here before this compiles. A step
            // whose showsResume is false yields null and falls through to a later card in the
            // overload below.
            OnboardingStep.ConnectGlasses, OnboardingStep.FindingOrder, is OnboardingStep.AwaitingBox,
            OnboardingStep.AddComputer, OnboardingStep.MeetAgent,
            -> if (step.showsResume) Resume(step) else null
        }

        /**
         * On the meet-agent step a ready or setting-up card leads; otherwise the step's own invite,
         * then a finish-up-later card.
         */
        fun of(
            step: OnboardingStep,
            meet: MeetWhenReady.Card = MeetWhenReady.Card.None,
            finishCard: Boolean = false,
            connectGlasses: Boolean = false,
            setUpRest: Boolean = false,
            glassesLater: Boolean = false,
            addsNumber: Boolean = false,
        ): LaunchInvite? {
            if (step == OnboardingStep.MeetAgent) {
                when (meet) {
                    MeetWhenReady.Card.Ready -> return Later(LaterInvite.MeetReady)
                    MeetWhenReady.Card.SettingUp -> return Later(LaterInvite.MeetSettingUp)
                    MeetWhenReady.Card.None -> Unit
                }
            }
            // A step's own invite, Resume included, outranks every finish-up-later card.
            of(step)?.let { return it }
            // Arguments are positional in LaterInvite.of's order (glassesLater before setUpRest,
            // connectGlasses last), not this function's. The meet card goes in as None because
            // only the meet-agent step honours it, so on other steps a Ready card is ignored.
            return LaterInvite.of(MeetWhenReady.Card.None, finishCard, glassesLater, setUpRest, addsNumber, connectGlasses)?.let { Later(it) }
        }
    }
}
