package glass.relay.bridge.settings

/**
 * The summary lines the settings root shows without opening a page.
 */
object SettingsSummary {

    enum class Grant { Granted, Denied, NotAsked }
    data class Permission(val name: String, val grant: Grant)

    sealed class PermissionsLine {
        data object AllAllowed : PermissionsLine()
        data object TapToAllow : PermissionsLine()
        /** Exactly one refusal is named outright. */
        data class OneRefused(val name: String) : PermissionsLine()
        data class Refused(val count: Int) : PermissionsLine()
    }

    /**
     * Refusals outrank unasked permissions. One Denied with two NotAsked gives OneRefused, and an
     * empty list gives AllAllowed.
     */
    fun permissions(all: List<Permission>): PermissionsLine = when {
        all.count { it.grant == Grant.Denied } == 1 ->
            PermissionsLine.OneRefused(all.first { it.grant == Grant.Denied }.name)
        // Three Denied gives Refused(3); a count of one never reaches here.
        all.count { it.grant == Grant.Denied } > 1 -> PermissionsLine.Refused(all.count { it.grant == Grant.Denied })
        all.any { it.grant == Grant.NotAsked } -> PermissionsLine.TapToAllow
        else -> PermissionsLine.AllAllowed
    }

    sealed class WakeWordLine {
        data object NotSetUp : WakeWordLine()
        /** Enabled and enrolled, but not ready yet. */
        data object GettingReady : WakeWordLine()
        data class Name(val name: String) : WakeWordLine()
    }

    fun wakeWord(enabled: Boolean, enrolled: Boolean, ready: Boolean, name: String): WakeWordLine = when {
        // Enabled but not enrolled still shows NotSetUp. Ready is only checked once both hold.
        !enabled || !enrolled -> WakeWordLine.NotSetUp
        !ready -> WakeWordLine.GettingReady
        else -> WakeWordLine.Name(name)
    }

    /** A missing or blank e-mail shows nothing. */
    fun account(email: String?): String? = email?.takeIf { it.isNotBlank() }
}
