package glass.relay.bridge.onboarding

/**
 * App permissions known to the onboarding model. [raw] is the stable string key of each entry.
 */
enum class AppPermission(val raw: String) {
    Bluetooth("bluetooth"),
    Microphone("microphone"),
    Notifications("notifications"),
    LocalNetwork("local_network"),
    Location("location"),
    ;

    /**
     * The platform permissions this app asks for at [sdk] (version-gated).
     * Empty = nothing to ask.
     */
    fun manifest(sdk: Int): List<String> = when (this) {
        Bluetooth ->
            if (sdk >= S) listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
            // Before 31, Bluetooth scanning is gated on ACCESS_FINE_LOCATION.
            else listOf(ACCESS_FINE_LOCATION)
        Microphone -> listOf(RECORD_AUDIO)
        Notifications -> if (sdk >= TIRAMISU) listOf(POST_NOTIFICATIONS) else emptyList() // pre-33 has no runtime notification permission
        // At sdk 30, both Bluetooth and LocalNetwork yield ACCESS_FINE_LOCATION, so merging the
        // lists of several entries can repeat it.
        LocalNetwork ->
            // Local network discovery needs NEARBY_WIFI_DEVICES on 33+, otherwise ACCESS_FINE_LOCATION.
            if (sdk >= TIRAMISU) listOf(NEARBY_WIFI_DEVICES)
            else listOf(ACCESS_FINE_LOCATION)
        // Location asks for the same pair at every sdk.
        Location -> listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    }

    /** The moment that exercises this permission: surfaces it just-in-time at its real use. */
    val moment: PermissionMoment? get() = when (this) {
        Bluetooth -> PermissionMoment.ConnectGlasses
        Microphone -> PermissionMoment.Meet
        Notifications -> PermissionMoment.WorkDone
        LocalNetwork -> PermissionMoment.FirstImport
        Location -> null // no moment asks for Location
    }

    companion object {
        /**
         * Returns null for an unknown key. If two entries shared a raw, only the first one
         * declared could ever be found.
         */
        fun of(raw: String): AppPermission? = entries.firstOrNull { it.raw == raw }

        const val BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN"
        const val BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT"
        const val RECORD_AUDIO = "android.permission.RECORD_AUDIO"
        const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"
        const val NEARBY_WIFI_DEVICES = "android.permission.NEARBY_WIFI_DEVICES"
        const val ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
        const val ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        /**
         * These are compared with >=, so sdk 31 itself already gets the scan/connect pair, and sdk
         * 33 gets POST_NOTIFICATIONS.
         */
        const val S = 31
        const val TIRAMISU = 33
    }
}
