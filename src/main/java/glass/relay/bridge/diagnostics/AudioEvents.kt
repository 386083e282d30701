package glass.relay.bridge.diagnostics

/**
 * Records `audio.route` / `audio.interruption` events from Android audio device types.
 * A route change is recorded only when the output route or the input class changes, and
 * carries the observed input with it.
 */
object AudioEvents {
    // Android AudioDeviceInfo.TYPE_* constants.
    private const val EARPIECE = 1
    private const val SPEAKER = 2
    private const val BUS = 21 // TYPE_BUS, reported as "carplay".

    private val WIRED = setOf(3, 4, 5, 6, 11, 22) // wired headset/headphones, line, USB
    private val BT_HFP = setOf(7, 26) // BLUETOOTH_SCO, BLE_HEADSET
    private val BT_A2DP = setOf(8, 23, 27, 30) // A2DP and other Bluetooth / LE audio outputs

    /**
     * Route label from output device types; [communication] (a VOICE_COMMUNICATION
     * track) makes HFP outputs win over A2DP; otherwise an available A2DP output wins.
     */
    fun route(outputTypes: Collection<Int>, communication: Boolean): String {
        val t = outputTypes.toSet()
        return when {
            // Branch order sets priority: wired beats carplay, which beats Bluetooth, speaker and
            // receiver. For example, outputs {2, 8} give "bt_a2dp".
            t.any { it in WIRED } -> "wired"
            BUS in t -> "carplay"
            // HFP wins only for a communication track or when no A2DP output is present. {7, 8}
            // gives "bt_a2dp" without communication and "bt_hfp" with it.
            t.any { it in BT_HFP } && (communication || t.none { it in BT_A2DP }) -> "bt_hfp"
            t.any { it in BT_A2DP } -> "bt_a2dp"
            SPEAKER in t -> "speaker"
            EARPIECE in t -> "receiver"
            else -> "none"
        }
    }

    /** Input class from input device types. */
    fun input(inputTypes: Collection<Int>): String {
        val t = inputTypes.toSet()
        return when {
            t.any { it in WIRED } -> "wired"
            // Bluetooth input is one class, whether the device is HFP or A2DP.
            t.any { it in BT_HFP || it in BT_A2DP } -> "bluetooth"
            15 in t -> "phone" // TYPE_BUILTIN_MIC
            else -> "none"
        }
    }

    /**
     * Starts null, so the first routeChanged call always records.
     */
    private var lastRoute: String? = null

    /** Re-record `audio.route` only when the combined route changes. */
    fun routeChanged(
        outputTypes: Collection<Int>,
        inputTypes: Collection<Int>,
        communication: Boolean,
        events: AppEvents = AppEvents.shared,
    ) {
        val route = route(outputTypes, communication)
        val input = input(inputTypes)
        // Input is part of the key, so an input-only change still records. "bt_hfp bluetooth" and
        // then "bt_hfp phone" records twice.
        val key = "$route $input"
        // Check and set under one lock, so concurrent callers with the same key record once. The
        // record itself runs outside the lock.
        synchronized(this) {
            if (lastRoute == key) return
            lastRoute = key
        }
        events.record(
            AppEventKind.AudioRoute,
            name = route,
            fields = mapOf("input" to AppEventValue.Id(input)),
        )
    }

    enum class Why(val wire: String) { Call("call"), App("app"), Other("other") }

    /** Records an audio interruption beginning or ending, with its cause. */
    fun interrupted(began: Boolean, why: Why, events: AppEvents = AppEvents.shared) {
        events.record(
            AppEventKind.AudioInterruption,
            name = if (began) "began" else "ended",
            fields = mapOf("why" to AppEventValue.Id(why.wire)),
        )
    }
}
