package glass.relay.bridge.onboarding

/**
 * What the system says about a permission.
 */
enum class PermissionStatus(val raw: String) {
    /**
     * Not granted and not refused.
     */
    NotDetermined("not_determined"),

    /**
     * Granted.
     */
    Granted("granted"),

    /**
     * Refused.
     */
    Denied("denied"),
    ;

    companion object {
        /**
         * Status from the grant check and whether the permission was ever asked.
         */
        fun of(
            granted: Boolean,
            everAsked: Boolean,
        ): PermissionStatus =
            when {
                granted -> Granted
                // Without a grant, any earlier ask reads as Denied, so a dismissed prompt is not
                // told apart from a refusal here.
                everAsked -> Denied
                else -> NotDetermined
            }

        /**
         * Status from the grant check, the recorded [answer] and whether the
         * user refused once.
         */
        fun read(
            granted: Boolean,
            answer: PermissionAnswer?,
            refusedOnce: Boolean,
        ): PermissionStatus =
            when {
                // The grant check comes first, so a granted permission reads Granted whatever
                // answer is recorded.
                granted -> Granted
                // This is checked before refusedOnce, so an Asking or Dismissed answer keeps the
                // status NotDetermined even after a refusal.
                answer == PermissionAnswer.Asking || answer == PermissionAnswer.Dismissed -> NotDetermined
                answer == PermissionAnswer.Refused -> Denied
                refusedOnce -> Denied
                else -> NotDetermined
            }
    }
}
