package glass.relay.bridge.day

/**
 * What coming back should resume after the glasses come up.
 */
object GlassesRelaunch {
    data class Facts(
        /** Whether the connected device is our glasses. */
        val ourGlasses: Boolean,
        val recordMyDayWasOn: Boolean,
        val consentGiven: Boolean,
        val serviceRunning: Boolean,
        val missing: List<String> = emptyList(),
    )

    data class Plan(
        val startService: Boolean = false,
        val reconnect: Boolean = false,
        val sendQueue: Boolean = false,
        /** Why this plan was chosen. */
        val reason: String,
    )

    /**
     * The first matching branch wins. Another device outranks missing consent, which outranks
     * Record my day being off, and so on. Only the last branch starts the service.
     */
    fun plan(facts: Facts): Plan = when {
        /**
         * Every flag stays false, so not even the queue sends for another device.
         */
        !facts.ourGlasses -> Plan(reason = "another device connected; nothing to do")

        // Without consent nothing is resumed, but the queue still sends so that
        // already-captured audio still uploads.
        !facts.consentGiven -> Plan(
            sendQueue = true,
            reason = "consent is not in force; nothing is resumed, but already-captured audio still uploads",
        )

        // A deliberate off is not overridden by guessing that something is running.
        !facts.recordMyDayWasOn -> Plan(reconnect = true, sendQueue = true, reason = "Record my day was off; reconnect only")

        /**
         * A running service is not started a second time.
         */
        facts.serviceRunning -> Plan(reconnect = true, sendQueue = true, reason = "the service is already running; reconnect only")

        /**
         * Any missing entry blocks the restart. The reason lists them separated by ", ".
         */
        facts.missing.isNotEmpty() -> Plan(
            reconnect = true, sendQueue = true,
            reason = "not restarting Record my day, missing: ${facts.missing.joinToString()}",
        )

        // Everything resumes; the service comes back without the microphone until the app is opened.
        else -> Plan(
            startService = true, reconnect = true, sendQueue = true,
            reason = "the glasses connected with Record my day on; the service comes back without the microphone until the app is opened",
        )
    }
}
