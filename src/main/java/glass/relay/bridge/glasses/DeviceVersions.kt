package glass.relay.bridge.glasses

/** The glasses' firmware and hardware versions. */
data class DeviceVersions(
    val firmware: String,
    val hardware: String,
    val wifiFirmware: String,
    val wifiHardware: String,
)
