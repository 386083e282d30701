package glass.relay.bridge.glasses

import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * The SDK-pushed update: decides whether it may start. Only a [SoftwareFile.WifiImage] on a
 * transport that can carry it, on a known device model, with at least 30% battery.
 */
object SdkUpdate {
    fun refusal(
        file: SoftwareFile,
        canCarryWifiImage: Boolean,
        deviceModel: String?,
        batteryPercent: Int?
    ): FirmwareFault? {
        // Checks run in order, and the first refusal is returned. A wrong file or transport is
        // reported before a missing model or low battery.
        if (file !is SoftwareFile.WifiImage || !canCarryWifiImage) {
            return FirmwareFault(FirmwareFault.Code.Unsupported, UpdateWords.CannotUpdateHere, "the transport in use is not a FirmwareChannel")
        }
        if (deviceModel.isNullOrBlank()) return FirmwareFault(FirmwareFault.Code.Unsupported, UpdateWords.ModelUnknown)
        // An unknown battery level does not block the update, and exactly 30% is allowed.
        if (batteryPercent != null && batteryPercent < 30) {
            return FirmwareFault(FirmwareFault.Code.LowBattery, UpdateWords.NeedsCharge, "battery $batteryPercent%")
        }
        return null
    }

    /** The reported progress, clamped to 0..100 and never going backwards. */
    fun percent(previous: Int, reported: Int): Int = max(previous, reported.coerceIn(0, 100))
}
