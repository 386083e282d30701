package glass.relay.bridge.oem

/**
 * Which path is offered for exempting Relay from battery optimisation.
 */
enum class BatteryExemptionRoute {
    /** Already exempt, or below the API where the concept exists. */
    None,

    /** The per-app prompt. */
    Dialog,

    /** The system list of battery optimisation settings. */
    SystemList;

    companion object {
        /** The API the runtime exemption exists at. */
        const val FIRST_SDK = 23

        fun choose(sdk: Int, exempt: Boolean, dialogDeclared: Boolean): BatteryExemptionRoute = when {
            // The SDK check comes first, so choose(22, false, true) gives None even though the
            // dialog is declared.
            sdk < FIRST_SDK || exempt -> None
            // Without the declared dialog, the system list is the fallback.
            dialogDeclared -> Dialog
            else -> SystemList
        }
    }
}
