package glass.relay.bridge.onboarding

/**
 * A record of which permissions the user has been asked for, independent of
 * what the OS currently grants.
 */
data class PermissionLedger(val asked: Set<AppPermission> = emptySet()) {
    /**
     * The stored form, sorted.
     */
    val stored: List<String> get() = asked.map { it.raw }.sorted()

    /**
     * Returns a ledger with [permission] recorded.
     */
    fun recording(permission: AppPermission): PermissionLedger = copy(asked = asked + permission)

    /**
     * Whether [permission] itself has been asked for.
     */
    fun has(permission: AppPermission): Boolean = permission in asked

    /**
     * Whether [permission] has been asked for, counting an ask of anything that
     * shares one of its manifest strings.
     */
    fun everAsked(
        permission: AppPermission,
        sdk: Int,
    ): Boolean = coversAny(asked, permission.manifest(sdk), sdk)

    /**
     * Reading treats a null set as empty and collapses duplicates. coversAny compares the manifest
     * strings of both sides at the same sdk, so two permissions can count as one ask on one API
     * level and as separate asks on another.
     */
    companion object {
        /**
         * Key under which the ledger is stored.
         */
        const val KEY = "permissions.asked"

        /**
         * Reads a stored ledger, dropping elements it does not recognize.
         */
        fun of(stored: Collection<String>?): PermissionLedger =
            PermissionLedger(
                (stored ?: emptyList()).mapNotNull(AppPermission::of).toSet(),
            )

        /**
         * Whether [asked] holds an ask whose manifest strings intersect [manifest].
         */
        internal fun coversAny(
            asked: Set<AppPermission>,
            manifest: List<String>,
            sdk: Int,
        ): Boolean =
            asked.any { answer ->
                answer.manifest(sdk).any(manifest::contains)
            }
    }
}
