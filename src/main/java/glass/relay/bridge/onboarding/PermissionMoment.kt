package glass.relay.bridge.onboarding

/**
 * The app moments that ask the user for permissions.
 *
 * @property raw Tag used in the event payloads and by [Companion.of].
 */
enum class PermissionMoment(val raw: String) {
    /**
     * Pairing the glasses; asks for Bluetooth.
     */
    ConnectGlasses("connect_glasses"),

    /**
     * Asks for the microphone, and for notifications while listening.
     */
    Meet("meet"),

    /**
     * Asks for notifications.
     */
    WorkDone("work_done"),

    /**
     * Asks for local network access.
     */
    FirstImport("first_import"),

    /**
     * Asks for the microphone, notifications and Bluetooth.
     */
    RecordDay("record_day"),

    /**
     * App launch; asks for nothing.
     */
    Launch("launch"),
    ;

    /**
     * String key of the reason shown for this moment's ask, or `null` when
     * there is none.
     */
    val reasonKey: String?
        get() =
            when (this) {
                ConnectGlasses -> "setup_permission_bluetooth"
                Meet -> null
                RecordDay -> null
                WorkDone -> "setup_permission_work_done"
                FirstImport -> "setup_permission_first_import"
                Launch -> null
            }

    /**
     * The permissions this moment asks for.
     */
    fun asks(listening: Boolean = false): List<AppPermission> =
        when (this) {
            ConnectGlasses -> listOf(AppPermission.Bluetooth)
            // Notifications belong to Meet only while listening. decide must get the same
            // listening value, or it skips them at its first check.
            Meet -> if (listening) listOf(AppPermission.Microphone, AppPermission.Notifications) else listOf(AppPermission.Microphone)
            WorkDone -> listOf(AppPermission.Notifications)
            FirstImport -> listOf(AppPermission.LocalNetwork)
            RecordDay -> listOf(AppPermission.Microphone, AppPermission.Notifications, AppPermission.Bluetooth)
            Launch -> emptyList()
        }

    /**
     * The decision behind [toAsk] for one permission.
     */
    fun decide(
        permission: AppPermission,
        status: PermissionStatus,
        asked: Set<AppPermission> = emptySet(),
        listening: Boolean = false,
        speaking: Boolean = false,
        sdk: Int,
    ): Decision {
        // A permission outside this moment's asks is skipped before its manifest or status is
        // read.
        if (permission !in asks(listening)) return Decision.Skip
        val manifest = permission.manifest(sdk)
        // Nothing to declare on this device, so nothing for the user to allow.
        if (manifest.isEmpty()) return Decision.Skip
        // Only an undetermined permission is asked.
        if (status != PermissionStatus.NotDetermined) return Decision.Skip
        // An earlier ask sharing one of its manifest strings counts as asked.
        if (PermissionLedger.coversAny(asked, manifest, sdk)) return Decision.Skip
        // Speaking defers rather than drops: Wait comes only after every skip check has passed.
        if (speaking) return Decision.Wait
        return Decision.Ask
    }

    /**
     * What to do about one permission in one moment.
     */
    enum class Decision { Ask, Wait, Skip }

    /**
     * Which permissions to ask at this moment, given current statuses.
     */
    fun toAsk(
        statuses: Map<AppPermission, PermissionStatus>,
        asked: Set<AppPermission> = emptySet(),
        listening: Boolean = false,
        speaking: Boolean = false,
        sdk: Int,
    ): List<AppPermission> {
        // Only Ask results are kept, so while speaking the result is always empty.
        val askable = asks(listening)
        // A denied microphone also skips notifications in the same moment.
        val skipNotifications =
            AppPermission.Microphone in askable &&
                statuses[AppPermission.Microphone] == PermissionStatus.Denied
        // The result keeps the order of asks.
        return askable.filter { permission ->
            if (skipNotifications && permission == AppPermission.Notifications) {
                // This applies only where the microphone is asked in this moment. For example, in
                // Meet while listening with a Denied microphone, notifications are left out even
                // when NotDetermined. WorkDone is never affected.
                return@filter false
            }
            // A permission missing from statuses counts as NotDetermined and may be asked.
            val status = statuses[permission] ?: PermissionStatus.NotDetermined
            decide(permission, status, asked, listening, speaking, sdk) ==
                Decision.Ask
        }
    }

    /**
     * Distinct manifest strings of [permissions] at [sdk].
     */
    fun manifest(
        permissions: List<AppPermission>,
        sdk: Int,
    ): List<String> = permissions.flatMap { it.manifest(sdk) }.distinct()

    /**
     * Event payload for asking [permission].
     */
    fun asked(permission: AppPermission): Map<String, Any> =
        mapOf("permission" to permission.raw, "moment" to raw, "step" to "asked")

    /**
     * Event payload for the answer to [permission].
     */
    fun answered(
        permission: AppPermission,
        granted: Boolean,
    ): Map<String, Any> =
        mapOf(
            "permission" to permission.raw,
            "moment" to raw,
            "step" to if (granted) "granted" else "denied",
            "granted" to granted,
        )

    /**
     * Where pairing goes next.
     */
    enum class GlassesStep {
        /**
         * Look for the device.
         */
        Scan,

        /**
         * Show the reason before asking.
         */
        ReasonFirst,

        /**
         * Denied: the way out is app settings.
         */
        Blocked,

        /**
         * Still undetermined after [BLUETOOTH_PATIENCE_MS].
         */
        Unanswered,
    }

    companion object {
        const val ALLOW_BLUETOOTH_KEY = "setup_bluetooth_allow"

        const val BLUETOOTH_UNANSWERED_KEY = "setup_bluetooth_unanswered"

        const val CONTINUE_KEY = "setup_continue"

        const val OPEN_SETTINGS_KEY = "setup_open_settings"

        /**
         * The moment with the given [raw] tag, or `null`.
         */
        fun of(raw: String): PermissionMoment? = PermissionMoment.entries.find { it.raw == raw }

        /**
         * How long Bluetooth may stay undetermined before pairing reports
         * [GlassesStep.Unanswered].
         */
        const val BLUETOOTH_PATIENCE_MS = 6_000L

        const val QUIET_WAIT_MS = 20_000L

        /**
         * Where pairing goes next for the given Bluetooth status.
         */
        fun glassesStep(
            bluetooth: PermissionStatus,
            tapped: Boolean,
            unansweredMs: Long = 0L,
        ): GlassesStep =
            when (bluetooth) {
                // Granted and Denied ignore unansweredMs.
                PermissionStatus.Granted -> GlassesStep.Scan
                PermissionStatus.Denied -> GlassesStep.Blocked
                // Before the tap the reason is shown first. Once tapped, the boundary is inclusive:
                // 5_999 ms stays on Scan and 6_000 ms gives Unanswered. The default of 0 gives Scan.
                PermissionStatus.NotDetermined ->
                    if (!tapped) {
                        GlassesStep.ReasonFirst
                    } else if (unansweredMs >= BLUETOOTH_PATIENCE_MS) {
                        GlassesStep.Unanswered
                    } else {
                        GlassesStep.Scan
                    }
            }

        /**
         * String key for the Bluetooth-off message: Nearby devices from API 31,
         * Location below.
         */
        fun bluetoothOffKey(sdk: Int): String =
            if (sdk >= android.os.Build.VERSION_CODES.S) "setup_bluetooth_off_nearby" else "setup_bluetooth_off_location"

        /**
         * Whether an undetermined location ask is held while the first
         * conversation is open.
         */
        fun holdsAIPrompt(
            permission: AppPermission,
            status: PermissionStatus,
            firstConversationOpen: Boolean,
        ): Boolean = firstConversationOpen && status == PermissionStatus.NotDetermined && permission == AppPermission.Location
    }
}
