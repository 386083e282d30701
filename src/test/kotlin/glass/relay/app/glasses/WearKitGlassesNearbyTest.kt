package glass.relay.app.glasses

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import glass.relay.bridge.glasses.HeardPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Finding the glasses to pair with: what the phone hears over the air goes through the SDK's scanner
 * to [WearKitGlasses.nearby], which offers one row per pair of glasses, strongest first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class WearKitGlassesNearbyTest {

    /** An advertisement: the complete local name, then manufacturer data under [companyId]. */
    private fun advert(name: String, companyId: Int): ScanRecord {
        val named = name.toByteArray()
        val bytes = byteArrayOf((named.size + 1).toByte(), 0x09) + named +
            byteArrayOf(5, 0xFF.toByte(), companyId.toByte(), (companyId shr 8).toByte(), 1, 2)
        return ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, bytes) as ScanRecord
    }

    @Test
    fun nearbyOffersEachPairOnceAtItsStrongestAndNothingElse() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as Application
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)

        val glasses = WearKitGlasses(app, pairedName = { null })
        val heard = async(Dispatchers.IO) { glasses.nearby(2) }

        // The scan is under way once the SDK's callback is registered with the platform scanner.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        var callback: ScanCallback? = null
        val until = System.currentTimeMillis() + 10_000
        while (callback == null && System.currentTimeMillis() < until) {
            callback = scanner.scanCallbacks.firstOrNull()
            if (callback == null) Thread.sleep(20)
        }
        val scan = checkNotNull(callback) { "the scan never started" }
        fun hear(address: String, record: ScanRecord, rssi: Int) =
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), record, rssi, 0L))

        hear("AA:BB:CC:DD:EE:01", advert("Relay A", 0x475A), -70)
        hear("AA:BB:CC:DD:EE:02", advert("Relay B", 0x485A), -60)
        hear("AA:BB:CC:DD:EE:01", advert("Relay A", 0x475A), -50)
        // A phone nearby advertises under another maker's id and is not glasses.
        hear("AA:BB:CC:DD:EE:03", advert("Phone", 0x004C), -30)

        assertEquals(
            listOf(
                HeardPair("AA:BB:CC:DD:EE:01", "Relay A", -50),
                HeardPair("AA:BB:CC:DD:EE:02", "Relay B", -60),
            ),
            heard.await(),
        )
    }
}
