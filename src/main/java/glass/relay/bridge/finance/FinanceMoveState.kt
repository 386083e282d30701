package glass.relay.bridge.finance

/**
 * Where a move stands. A command the brokerage never confirmed, one that
 * was refused and one that filled are kept apart rather than collapsed
 * into "dealt with".
 *
 * [isAtBrokerage] is whether the command has reached the brokerage.
 * [Unconfirmed] qualifies even though its outcome is unknown.
 */
enum class FinanceMoveState {
    /** Waiting on the user's answer. */
    Pending,

    /** The user's own answer, with no readable order behind it. */
    Approved,

    /** The user's own answer, with no readable order behind it. */
    Refused,

    /** The ask or its order expired. */
    Expired,

    /** The move is below a worthwhile size. */
    TooSmall,

    /** The user has to place the order themselves. */
    PlaceItYourself,

    /** An order was drafted but has not reached a brokerage. */
    Drafted,

    /** The command reached the brokerage and its outcome is still unknown. */
    Unconfirmed,

    Placed,

    PartiallyFilled,

    Filled,

    /** Turned away by the venue. */
    Rejected,

    /**
     * An order that was placed and then stopped. Distinct from [Refused],
     * which is the user's answer with no order.
     */
    Cancelled;

    /**
     * The dot's reading of this state, or null for a pending move, which
     * has no state yet to report.
     */
    val pill: FinanceStatePill?
        get() = when (this) {
            // Nothing to report while the answer is awaited.
            Pending -> null
            // Unconfirmed reads as still working, since it reached the brokerage and its outcome
            // may yet turn up.
            Placed, PartiallyFilled, Unconfirmed -> FinanceStatePill.Working
            // A bare approval shows On like a fill, though only Filled counts as at the brokerage.
            Approved, PlaceItYourself, Drafted, Filled -> FinanceStatePill.On
            // Refused and Cancelled share Off here but stay separate states.
            Refused, Expired, TooSmall, Rejected, Cancelled -> FinanceStatePill.Off
        }

    /** Whether the command has reached the brokerage. */
    val isAtBrokerage: Boolean
        get() = this == Unconfirmed || this == Placed || this == PartiallyFilled || this == Filled
}
