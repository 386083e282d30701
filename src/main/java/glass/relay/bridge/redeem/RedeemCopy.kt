package glass.relay.bridge.redeem

/**
 * The closed set of sentences this domain is allowed to put on the phone
 * screen. Every label is a resource name.
 */
enum class RedeemCopy(val resourceName: String) {
    Redeemed("redeem_redeemed"),
    AlreadyYours("redeem_already_yours"),
    SignedOut("redeem_signed_out"),
    UnknownSerial("redeem_unknown_serial"),
    /**
     * Shares its resource with NotConfigured, so the screen reads the same and only the constant
     * tells them apart.
     */
    NotDeployed("redeem_not_yet"),
    AlreadyRedeemed("redeem_already_redeemed"),
    WrongGlasses("redeem_wrong_glasses"),
    SerialBlocked("redeem_serial_blocked"),
    RateLimited("redeem_rate_limited"),
    TooManyRequests("redeem_busy"),
    /**
     * Upstream, Unreachable, TimedOut, Blocked and NoAnswer all show the same sentence.
     */
    Upstream("redeem_unreachable"),
    NotConfigured("redeem_not_yet"),
    AppFault("redeem_app_fault"),
    Offline("redeem_offline"),
    Unreachable("redeem_unreachable"),
    TimedOut("redeem_unreachable"),
    Blocked("redeem_unreachable"),
    NoAnswer("redeem_unreachable"),
    /**
     * Shows the same sentence as SignedOut.
     */
    RefreshRefused("redeem_signed_out"),
    SignInFirst("redeem_sign_in_first"),
    EntryUnreadable("redeem_entry_unreadable"),
    EntryTooLong("redeem_entry_too_long"),
    EntryMistyped("redeem_entry_mistyped"),
}
