package glass.relay.bridge.onboarding

import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.account.AccountState

/**
 * The steps of the onboarding flow. [Companion.of] picks the step that the
 * current setup facts lead to.
 */
sealed class OnboardingStep {

    data object Welcome : OnboardingStep()
    data object SignIn : OnboardingStep()
    data object ConnectGlasses : OnboardingStep()
    data object Redeem : OnboardingStep()
    /** The account has no box yet and its order is being looked up. */
    data object FindingOrder : OnboardingStep()
    data class AwaitingBox(val home: OnboardingHome) : OnboardingStep()
    data object MeetAgent : OnboardingStep()
    /** Only a managed setup is offered a computer to join. */
    data object AddComputer : OnboardingStep()
    data object Done : OnboardingStep()

    val titleKey: String? get() = when (this) {
        Welcome -> "onboarding_title_welcome"
        SignIn -> "onboarding_title_sign_in"
        ConnectGlasses -> "onboarding_title_connect_glasses"
        Redeem -> "setup_order_title"
        FindingOrder -> "setup_title_finding_order"
        is AwaitingBox -> when (home) {
            OnboardingHome.Managed -> "onboarding_title_meet_agent"
            OnboardingHome.Own -> "onboarding_title_awaiting_own"
        }
        MeetAgent -> "onboarding_title_meet_agent"
        AddComputer -> "onboarding_title_add_computer"
        Done -> null
    }

    val detailKey: String? get() = when (this) {
        Welcome, FindingOrder, MeetAgent, Done -> null
        SignIn -> "onboarding_detail_sign_in"
        ConnectGlasses -> "onboarding_detail_connect_glasses"
        Redeem -> "setup_order_line_none"
        is AwaitingBox -> when (home) {
            OnboardingHome.Managed -> null
            OnboardingHome.Own -> "onboarding_detail_awaiting_own"
        }
        AddComputer -> "onboarding_detail_add_computer"
    }

    /**
     * Redeem and FindingOrder share step 3 because only one of them is reached at that point. The
     * highest number matches COUNT, and unnumbered pages give null.
     */
    val ordinal: Int? get() = when (this) {
        Welcome, MeetAgent, Done -> null
        SignIn -> 1
        ConnectGlasses -> 2
        Redeem, FindingOrder -> 3
        is AwaitingBox -> 4
        AddComputer -> 5
    }

    /** Every page except the first and the last offers the way back. */
    val offersLater: Boolean get() = this != Welcome && this != Done

    /**
     * Whether this page brings its own screen up. A finished setup never does;
     * the meeting page does only while the hello has not been left.
     */
    fun raisesItself(leftHello: Boolean = false): Boolean = when (this) {
        Done -> false
        MeetAgent -> !leftHello
        else -> true
    }

    /** Every page except the first and the last shows the resume action. */
    val showsResume: Boolean get() = this != Welcome && this != Done

    /** The glyph this page shows, if any. */
    val glyph: OnboardingGlyph? get() = when (this) {
        Welcome, MeetAgent -> OnboardingGlyph.Ai
        SignIn -> OnboardingGlyph.SignIn
        ConnectGlasses -> OnboardingGlyph.Glasses
        Redeem, FindingOrder -> OnboardingGlyph.GlassesCode
        is AwaitingBox -> when (home) {
            OnboardingHome.Managed -> OnboardingGlyph.Ai
            OnboardingHome.Own -> OnboardingGlyph.Computer
        }
        AddComputer -> OnboardingGlyph.Computer
        Done -> null
    }

    companion object {
        fun replyMeets(leftMeeting: Boolean): Boolean = leftMeeting

        /** The number of numbered steps. */
        const val COUNT = 5

        /** The title key shown once the order is found. */
        const val FOUND_ORDER_TITLE_KEY = "setup_found_order"

        fun of(
            account: AccountState,
            glassesPaired: Boolean,
            receipt: AccountSession.Receipt?,
            home: OnboardingHome?,
            hasBox: Boolean,
            hasMetAgent: Boolean,
            metBefore: Boolean = false,
            canAddComputer: Boolean = false,
            accountHasBox: Boolean = false,
            computerOffered: Boolean = false,
            computerJoined: Boolean = false,
            welcomed: Boolean = true,
            phoneOnly: Boolean = false,
            lookingUpOrder: Boolean = false,
            orderMissing: Boolean = false,
            review: Boolean = false,
        ): OnboardingStep = of(
            SetupFacts.of(
                account, glassesPaired, receipt, home, hasBox, hasMetAgent, accountHasBox,
                metBefore, canAddComputer, computerOffered, computerJoined, welcomed,
                phoneOnly, lookingUpOrder, orderMissing, review,
            ),
        )

        /**
         * Checks run in order and the first match wins, so moving one changes which step a mixed
         * set of facts lands on.
         */
        fun of(facts: SetupFacts): OnboardingStep {
            // A meeting in this setup or an earlier one both count; once a box is present, either
            // one finishes the flow.
            val alive = facts.hasMetAgent || facts.metBefore
            // A phone-only setup never pairs, so waiting on the glasses would
            // wait on something that is not at the other end.
            val noGlasses = PhoneOnlySetup.stands(facts.phoneOnly, facts.glassesPaired)

            // A box already met skips the welcome.
            if (!facts.welcomed && (!facts.hasBox || !facts.hasMetAgent)) return OnboardingStep.Welcome

            if (facts.hasBox) {
                if (alive) return OnboardingStep.Done
                if (facts.signedIn && !facts.glassesPaired && !noGlasses) return OnboardingStep.ConnectGlasses
                // The stated home wins over the receipt's home, and Managed is assumed when
                // neither is known.
                val home = facts.home ?: facts.receiptHome ?: OnboardingHome.Managed
                // Unlike whileTheBoxComes, this path also needs canAddComputer before offering a
                // computer.
                if (home == OnboardingHome.Managed && facts.canAddComputer && !facts.computerOffered &&
                    !facts.computerJoined && !facts.review
                ) {
                    return OnboardingStep.AddComputer
                }
                return OnboardingStep.MeetAgent
            }

            if (!facts.signedIn) return OnboardingStep.SignIn

            // An account that owns a box and met the agent before is done, even with no box here,
            // no redemption and no paired glasses.
            if (facts.metBefore && facts.accountHasBox) return OnboardingStep.Done

            // A missing order sends the user to redeem before pairing the glasses is asked for.
            if (!facts.redeemed && !facts.accountHasBox && facts.orderMissing) return OnboardingStep.Redeem

            if (!facts.glassesPaired && !noGlasses) return OnboardingStep.ConnectGlasses

            // The computer step counts as seen once it was offered or a computer joined.
            val computerSeen = facts.computerOffered || facts.computerJoined

            if (!facts.redeemed) {
                if (facts.accountHasBox) {
                    // Only the stated home is used here; the receipt's home is not consulted.
                    return whileTheBoxComes(facts.home ?: OnboardingHome.Managed, computerSeen, facts.review)
                }
                // The order lookup shows FindingOrder instead of Redeem until the lookup ends.
                if (facts.lookingUpOrder) return OnboardingStep.FindingOrder
                return OnboardingStep.Redeem
            }

            val home = facts.home ?: facts.receiptHome ?: OnboardingHome.Managed
            return whileTheBoxComes(home, computerSeen, facts.review)
        }

        /**
         * True when the computer step was offered and passed over: the flow
         * now meets the agent, but without the offer it would add a computer.
         */
        fun computerSkipped(facts: SetupFacts): Boolean =
            facts.computerOffered &&
                of(facts) == OnboardingStep.MeetAgent &&
                of(facts.copy(computerOffered = false)) == OnboardingStep.AddComputer

        /**
         * An Own home always waits for its box. A Managed home offers the computer unless it was
         * already seen or this is a review; canAddComputer is not checked.
         */
        private fun whileTheBoxComes(
            living: OnboardingHome,
            computerOffered: Boolean,
            review: Boolean,
        ): OnboardingStep {
            if (living == OnboardingHome.Own) return OnboardingStep.AwaitingBox(OnboardingHome.Own)
            if (!computerOffered && !review) return OnboardingStep.AddComputer
            return OnboardingStep.MeetAgent
        }
    }
}
