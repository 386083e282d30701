package glass.relay.bridge.redeem

import glass.relay.bridge.diagnostics.AppAct

/**
 * Decides what the ordering step says about the address an order follows: the signed-in
 * account's address, no address at all, or a request to try again.
 *
 * Pure, so every corner is decided off the phone. The screen only wires these onto copy.
 */
object OrderLink {

    /**
     * Steps of the guided ordering flow, as written to the journal.
     *
     * - [EmailSent]: a code was sent to an email address.
     * - [Linked]: the order is linked to the account.
     * - [CodeOpened]: the code entry was opened.
     * - [Retry]: the lookup has to be tried again.
     */
    enum class Event(val step: String) {
        /**
         * These strings are what the journal records, so changing one changes what is written.
         */
        EmailSent("order.email_sent"),
        Linked("order.linked"),
        CodeOpened("order.code_opened"),
        Retry("order.retry"),
    }

    /** The journal entry for [event]. Fixed vocabulary, and no order id or email. */
    fun journal(event: Event, atMs: Long): AppAct = AppAct(
        kind = AppAct.Kind.FLOW_STEP,
        atMs = atMs,
        fields = mapOf(
            "flow" to AppAct.Value.Id("onboarding"),
            "step" to AppAct.Value.Id(event.step),
        ),
    )

    /**
     * One small sentence for the ordering step. `null` address means the sentence cannot name one
     * (hidden, or there is no account).
     */
    data class Line(val key: String, val address: String? = null)

    /**
     * - A lookup that has to be retried -> the retry line.
     * - No usable signed-in address, or a hidden relay address -> the line without an address.
     * - Otherwise -> the line naming the trimmed signed-in address.
     */
    fun line(signedInAs: String?, lookup: OrderCode.Outcome?): Line {
        // Retry wins over everything else: an offline or failed lookup shows the retry line even
        // when a usable address is known. A null lookup skips this check.
        if (lookup != null && retries(lookup)) return Line(LINE_RETRY_KEY)

        // Null and whitespace-only input both end up empty here (e.g. "  " -> ""), so both take
        // the no-address line.
        val email = signedInAs?.trim().orEmpty()
        if (email.isEmpty() || isHidden(email)) return Line(LINE_NONE_KEY)

        return Line(LINE_ADDRESS_KEY, address = email)
    }

    /** Whether [lookup] ended offline or failed, so it should be tried again. */
    fun retries(lookup: OrderCode.Outcome): Boolean = when (lookup) {
        // There is no else branch, so a new Outcome case will not compile until it is sorted here.
        OrderCode.Outcome.Offline, OrderCode.Outcome.Failed -> true
        is OrderCode.Outcome.Found, OrderCode.Outcome.NoOrder, OrderCode.Outcome.Unconfirmed -> false
    }

    /** Whether the flow should ask about the order before moving on to the glasses: only when no order was found. */
    fun asksBeforeGlasses(lookup: OrderCode.Outcome?): Boolean = lookup == OrderCode.Outcome.NoOrder

    /** Whether [email] is an Apple private relay address rather than the real mailbox. */
    fun isHidden(email: String): Boolean =
        email.lowercase().endsWith("@privaterelay.appleid.com")

    /**
     * Does the email they typed match the one they signed in with — after trimming and case, which
     * is all this can ever see of either. "Same email" is a fact about two strings on one phone,
     * never about the account they own.
     */
    fun isSame(typed: String, signedIn: String?): Boolean {
        val a = signedIn?.trim()?.lowercase() ?: return false
        val b = typed.trim().lowercase()
        // An empty typed value never matches, even against a blank signed-in address.
        return b.isNotEmpty() && b == a
    }

    // The table keys, shared with the screen.
    const val TITLE_KEY = "setup_order_title"
    const val SAME_ADDRESS_KEY = "setup_order_same_address"
    const val USE_EMAIL_KEY = "setup_order_use_email"
    const val HAVE_A_CODE_KEY = "setup_order_have_code"
    const val CODE_TITLE_KEY = "setup_order_code_title"
    const val CODE_LINE_KEY = "setup_order_code_line"
    const val LINE_ADDRESS_KEY = "setup_order_line_address"
    const val LINE_NONE_KEY = "setup_order_line_none"
    const val LINE_RETRY_KEY = "setup_order_line_retry"
}
