package glass.relay.bridge

/** Pure, framework-free transport-selection rules. */
object GlassesTransportChoice {
    /** Plain device properties so the emulator probe is a pure function. */
    data class Device(
        val hardware: String,
        val product: String,
        val fingerprint: String,
        val kernelQemu: String? = null,
        val bootQemu: String? = null,
    )

    enum class Kind { Mock, None }

    fun isEmulator(device: Device): Boolean {
        val hw = device.hardware.trim().lowercase()
        if (hw == "ranchu" || hw == "goldfish") return true
        // A missing qemu property counts as no evidence, not as a real device; only a trimmed "1"
        // matches.
        if (device.kernelQemu?.trim() == "1") return true
        if (device.bootQemu?.trim() == "1") return true
        val product = device.product.trim().lowercase()
        // Prefix match, so suffixed variants of each product name also count.
        if (EMULATOR_PRODUCTS.any { product.startsWith(it) }) return true
        val fingerprint = device.fingerprint.lowercase()
        // The leading slash requires the name to start a fingerprint path segment.
        if (EMULATOR_PRODUCTS.any { fingerprint.contains("/$it") }) return true
        return false
    }

    /** Mock only when the build allows it and running on an emulator. */
    fun choose(mockAllowedByBuild: Boolean, onEmulator: Boolean): Kind =
        if (mockAllowedByBuild && onEmulator) Kind.Mock else Kind.None

    private val EMULATOR_PRODUCTS = listOf("sdk_gphone", "sdk_google_phone", "google_sdk", "sdk_phone")
}
