package glass.relay.bridge

import android.content.Context
import android.os.Build
import glass.relay.bridge.GlassesTransportChoice.Kind

/**
 * Picks the glasses transport for this device, unless a transport has been set as an override.
 */
object TransportProvider {
    /**
     * Volatile so a transport set on one thread is seen by get on another.
     */
    @Volatile
    private var override: GlassesTransport? = null

    /** Override the transport that [get] returns. */
    fun set(transport: GlassesTransport) {
        override = transport
    }

    /** The override if one is set, otherwise a new transport of the kind chosen for this device. */
    fun get(context: Context): GlassesTransport {
        // An override returns the same instance every time; otherwise each call builds a new
        // transport.
        override?.let { return it }
        return when (kind()) {
            Kind.Mock -> MockGlassesTransport()
            Kind.None -> NoGlassesTransport()
        }
    }

    /** True iff the transport [get] would return is a [MockGlassesTransport], without creating one. */
    fun isMock(): Boolean = override?.let { it is MockGlassesTransport } ?: (kind() == Kind.Mock)

    /**
     * Worked out again on every call from build fields and system properties; nothing is cached.
     */
    private fun kind(): Kind = GlassesTransportChoice.choose(false, GlassesTransportChoice.isEmulator(thisDevice()))

    private fun thisDevice() =
        GlassesTransportChoice.Device(
            hardware = Build.HARDWARE.orEmpty(),
            product = Build.PRODUCT.orEmpty(),
            fingerprint = Build.FINGERPRINT.orEmpty(),
            kernelQemu = systemProperty("ro.kernel.qemu"),
            bootQemu = systemProperty("ro.boot.qemu"),
        )

    /** Read an Android system property via reflection; null if unavailable. */
    private fun systemProperty(key: String): String? =
        try {
            // SystemProperties is not in the public SDK, hence reflection; any failure or
            // non-string result yields null.
            val cls = Class.forName("android.os.SystemProperties")
            cls.getMethod("get", String::class.java).invoke(null, key) as? String
        } catch (_: Exception) {
            null
        }
}
