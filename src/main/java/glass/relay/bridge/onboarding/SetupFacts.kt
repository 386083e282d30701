package glass.relay.bridge.onboarding

import glass.relay.bridge.account.AccountSession
import glass.relay.bridge.account.AccountState

/**
 * What the account, the glasses, and the box can already vouch for, folded into
 * the shape the walk reads.
 */
data class SetupFacts(
    val signedIn: Boolean,
    val glassesPaired: Boolean,
    val redeemed: Boolean,
    /** The home of the receipt. Null when there is no receipt. */
    val receiptHome: OnboardingHome? = null,
    val home: OnboardingHome? = null,
    val hasBox: Boolean = false,
    val accountHasBox: Boolean = false,
    val hasMetAgent: Boolean = false,
    val metBefore: Boolean = false,
    val canAddComputer: Boolean = false,
    val computerOffered: Boolean = false,
    val computerJoined: Boolean = false,
    val welcomed: Boolean = true,
    val phoneOnly: Boolean = false,
    val lookingUpOrder: Boolean = false,
    val orderMissing: Boolean = false,
    val review: Boolean = false,
) {
    /**
     * An order was found: a receipt was redeemed, or a box is known to the account
     * or paired.
     */
    val orderFound: Boolean get() = redeemed || accountHasBox || hasBox

    /**
     * Defaults mirror the constructor's, so an omitted argument gets the same value either way;
     * welcomed is the only flag defaulting to true.
     */
    companion object {
        /**
         * signedIn means account.session is non-null; any non-null receipt counts as redeemed, so
         * orderFound is true on a receipt alone, and receiptHome takes its home.
         */
        fun of(
            account: AccountState,
            glassesPaired: Boolean,
            receipt: AccountSession.Receipt?,
            home: OnboardingHome?,
            hasBox: Boolean,
            hasMetAgent: Boolean,
            accountHasBox: Boolean = false,
            metBefore: Boolean = false,
            canAddComputer: Boolean = false,
            computerOffered: Boolean = false,
            computerJoined: Boolean = false,
            welcomed: Boolean = true,
            phoneOnly: Boolean = false,
            lookingUpOrder: Boolean = false,
            orderMissing: Boolean = false,
            review: Boolean = false,
        ): SetupFacts = SetupFacts(
            signedIn = account.session != null,
            glassesPaired = glassesPaired,
            redeemed = receipt != null,
            receiptHome = receipt?.home,
            home = home,
            hasBox = hasBox,
            accountHasBox = accountHasBox,
            hasMetAgent = hasMetAgent,
            metBefore = metBefore,
            canAddComputer = canAddComputer,
            computerOffered = computerOffered,
            computerJoined = computerJoined,
            welcomed = welcomed,
            phoneOnly = phoneOnly,
            lookingUpOrder = lookingUpOrder,
            orderMissing = orderMissing,
            review = review,
        )
    }
}
