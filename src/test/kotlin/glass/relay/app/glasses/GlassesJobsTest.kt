package glass.relay.app.glasses

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso.pressBack
import androidx.test.core.app.ApplicationProvider
import glass.relay.app.PairedApp
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.RelayPrefs
import glass.relay.app.idleUntil
import glass.relay.app.meet.GlassesPairing
import glass.relay.app.openSettings
import glass.relay.app.showsText
import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.GlassesNearby
import glass.relay.bridge.onboarding.AppPermission
import glass.relay.bridge.onboarding.PermissionAnswer
import glass.relay.bridge.onboarding.PermissionAnswers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * The glasses from MainActivity, with [PlayedGlasses] on the other side of Robolectric's Bluetooth shadows and the
 * app's own kit between: new glasses heard nearby are paired from the pairing sheet, and the Glasses page sets the
 * sound of the glasses it is linked to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RelayApplication::class, qualifiers = "w411dp-h891dp")
class GlassesJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: RelayApplication = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun newGlassesHeardNearbyArePairedFromTheSheet() {
        PlayedGlasses(adapter, ADDRESS)
        PairedApp(BOX).use { paired ->
            val connect = app.getString(R.string.glasses_arrive_connect)
            compose.showsText(connect)
            compose.onNodeWithText(connect).performClick()

            // The sheet scans a moment after it opens (the margin covers the frame that opens it); the glasses
            // advertise, and so does a phone, which is not offered.
            compose.mainClock.advanceTimeBy(GlassesNearby.SCAN_AFTER_MS + 1_000)
            val scan = scanning()
            hear(scan, ADDRESS, advert("Relay A", 0x475A), -50)
            hear(scan, "AA:BB:CC:DD:EE:03", advert("Phone", 0x004C), -30)
            val use = app.getString(R.string.setup_glasses_use)
            // The scan answers when its window ends.
            idleUntilScanned { compose.onAllNodesWithText(use).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(use).performClick()

            idleUntil("the sheet closes") { !GlassesPairing.open.value }
            assertEquals("Relay A", paired.prefs.glassesName)
            assertEquals(ADDRESS, paired.prefs.glassesAddress)
            // The app then reaches the new pair where it was heard.
            idleUntil("the glasses connect") { app.glasses.status.value.connected }
        }
    }

    @Test
    fun theSheetScansOnceBluetoothIsAllowedInAndroidsSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        PairedApp(BOX).use { paired ->
            val connect = app.getString(R.string.glasses_arrive_connect)
            compose.showsText(connect)
            compose.onNodeWithText(connect).performClick()
            compose.showsText(app.getString(R.string.onboarding_title_connect_glasses))

            // The user allows Bluetooth in Android's settings and comes back to the open sheet: it scans.
            paired.activity.moveToState(Lifecycle.State.CREATED)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            paired.activity.moveToState(Lifecycle.State.RESUMED)
            compose.mainClock.advanceTimeBy(GlassesNearby.SCAN_AFTER_MS + 1_000)
            scanning()
            // The sheet's flag is the process's: close it as the user does.
            pressBack()
            idleUntil("the sheet closes") { !GlassesPairing.open.value }
        }
    }

    @Test
    fun theSheetGivesTheReasonBeforeAskingForBluetooth() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        PairedApp(BOX).use {
            val connect = app.getString(R.string.glasses_arrive_connect)
            compose.showsText(connect)
            compose.onNodeWithText(connect).performClick()
            // Bluetooth not yet asked for: the sheet says why before asking.
            compose.showsText(app.getString(R.string.setup_permission_bluetooth))
            pressBack()
            idleUntil("the sheet closes") { !GlassesPairing.open.value }
        }
    }

    @Test
    fun setupsGlassesStepScansOnceBluetoothIsAllowedInAndroidsSettings() {
        // Bluetooth was refused once: setup's glasses step is blocked, sending the user to Android's settings.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val refused = PermissionAnswers().with(listOf(AppPermission.Bluetooth), PermissionAnswer.Refused).stored
        PairedApp(BOX, signedIn = true, before = { RelayPrefs(it).apply { hasMetAgent = false; phoneOnly = false; permissionAnswers = refused } }).use { paired ->
            val blocked = app.getString(R.string.setup_bluetooth_off_nearby)
            compose.showsText(blocked)

            // The user allows Bluetooth there and comes back to the step: it scans.
            paired.activity.moveToState(Lifecycle.State.CREATED)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            paired.activity.moveToState(Lifecycle.State.RESUMED)
            compose.mainClock.advanceTimeBy(GlassesNearby.SCAN_AFTER_MS + 1_000)
            scanning()
            compose.onAllNodesWithText(blocked).assertCountEquals(0)
        }
    }

    @Test
    fun theGlassesPageSetsTheGlassesVolumeAndBeeps() {
        val glasses = PlayedGlasses(adapter, ADDRESS)
        PairedApp(BOX, before = { RelayPrefs(it).choosePair("Relay A", ADDRESS) }).use {
            // With a pair saved, the app reaches for the glasses as it opens, and reads their levels.
            idleUntil("the glasses connect") { app.glasses.volumes() != null }
            compose.openSettings()
            compose.onNode(hasText(app.getString(R.string.settings_glasses)) and hasClickAction()).performClick()

            val volume = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
            compose.showsText(app.getString(R.string.glasses_page_beeps))
            compose.onNode(volume).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
            idleUntil("the glasses' media volume is 30") { glasses.media == 30 }

            val beeps = isToggleable() and hasAnySibling(hasText(app.getString(R.string.glasses_page_beeps)))
            fun beepsState() = compose.onNode(beeps).fetchSemanticsNode().config.getOrNull(SemanticsProperties.ToggleableState)
            assertEquals(ToggleableState.On, beepsState())
            compose.onNode(beeps).performClick()
            idleUntil("the glasses' beeps go quiet") { glasses.system == 1 }
            // The page reads the levels back from the glasses: the switch follows, the slider shows their volume.
            idleUntil("the Beeps switch is off") { beepsState() == ToggleableState.Off }
            assertEquals(30f, compose.onNode(volume).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current)
            compose.onAllNodesWithText(app.getString(R.string.glasses_sound_did_not_change)).assertCountEquals(0)
        }
    }

    @Test
    fun glassesWhoseNotificationsWontTurnOnShowOffUntilTriedAgain() {
        PlayedGlasses(adapter, ADDRESS, notifies = false)
        PairedApp(BOX, before = { RelayPrefs(it).choosePair("Relay A", ADDRESS) }).use {
            idleUntil("the app reaches for the glasses") { app.glasses.status.value.link == AIGlassesLink.Connecting }
            // The handshake fails there, so the link shows off while the SDK waits to try again.
            idleUntil("the failed handshake shows") { app.glasses.status.value.link == AIGlassesLink.Off }
        }
    }

    /** The way into the settings sheet that the shell offers now (the one place to change when it moves). */
    /** Runs the main looper until [done], failing once a scan's window and then some have gone by. */
    private fun idleUntilScanned(done: () -> Boolean) {
        val until = System.currentTimeMillis() + (GlassesNearby.SCAN_SECONDS + 8) * 1_000L
        while (!done()) {
            if (System.currentTimeMillis() > until) throw AssertionError("never: the sheet offers the glasses heard")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The platform scan under way, once the kit's callback is registered with the scanner. */
    private fun scanning(): ScanCallback {
        var callback: ScanCallback? = null
        idleUntil("a scan starts") {
            callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.firstOrNull()
            callback != null
        }
        return callback!!
    }

    private fun hear(scan: ScanCallback, address: String, record: ScanRecord, rssi: Int) =
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(address), record, rssi, 0L))

    /** An advertisement: the complete local name, then manufacturer data under [companyId]. */
    private fun advert(name: String, companyId: Int): ScanRecord {
        val named = name.toByteArray()
        val bytes = byteArrayOf((named.size + 1).toByte(), 0x09) + named +
            byteArrayOf(5, 0xFF.toByte(), companyId.toByte(), (companyId shr 8).toByte(), 1, 2)
        return ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
    }

    private companion object {
        const val BOX = """{"box": {"id": "box-1"}}"""
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
    }
}

/**
 * Glasses at [address], over Robolectric's Bluetooth shadows: they take the link the phone opens, offer the command
 * service and answer its command frames (`[seq][opcode][type][part][length] payload`, type 1 asks, 2 answers,
 * 3 tells), keeping their three sound levels and telling the phone of each change.
 */
private class PlayedGlasses(adapter: BluetoothAdapter, private val address: String, notifies: Boolean = true) {
    @Volatile var system = 60
    @Volatile var media = 50
    @Volatile var call = 70

    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)

    init {
        notify.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            val air = shadowOf(gatt)
            val phone = air.gattCallback
            air.addDiscoverableService(service)
            if (notifies) air.allowCharacteristicNotification(notify)
            air.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = phone.onConnectionStateChange(g, status, state)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)
                override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(g, mtu, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = phone.onDescriptorWrite(g, d, status)

                @Suppress("DEPRECATION")
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    val frame = c.value
                    phone.onCharacteristicWrite(g, c, status)
                    answer(frame).forEach { phone.onCharacteristicChanged(g, notify, it) }
                }
            })
            // They answer once the phone's connectGatt has returned.
            Handler(Looper.getMainLooper()).post { air.notifyConnection(address) }
        }
    }

    /** What the glasses send back for one frame the phone wrote. */
    private fun answer(frame: ByteArray): List<ByteArray> {
        if (frame.size < 5 || frame[2].toInt() != 1) return emptyList()
        val seq = frame[0]
        val op = frame[1]
        val payload = frame.copyOfRange(5, 5 + (frame[4].toInt() and 0xFF))
        return when (op) {
            // Device info: the link's size (247, little-endian), and that the AI kit is there.
            DEVICE_INFO -> listOf(frame(seq, op, 2, byteArrayOf(-1, 2, 247.toByte(), 0, -96, 1, 1)))
            SUPPORTS_VOLUME -> listOf(frame(seq, op, 2, byteArrayOf(1)))
            VOLUME -> listOf(frame(seq, op, 2, levels()))
            CONFIG -> {
                // One entry: the volume key, then which level (0 system, 1 media, 2 call) and its value.
                if (payload[0] == VOLUME) when (payload[2].toInt()) {
                    0 -> system = payload[3].toInt()
                    1 -> media = payload[3].toInt()
                    2 -> call = payload[3].toInt()
                }
                listOf(frame(0, VOLUME, 3, levels()), frame(seq, op, 2, byteArrayOf(payload[0], 1, 1)))
            }
            else -> listOf(frame(seq, op, 2, byteArrayOf(0)))
        }
    }

    private fun levels() = byteArrayOf(system.toByte(), media.toByte(), call.toByte())

    private fun frame(seq: Byte, op: Byte, type: Byte, payload: ByteArray) =
        byteArrayOf(seq, op, type, 0, payload.size.toByte()) + payload

    private companion object {
        val SERVICE: UUID = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        val WRITE: UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DEVICE_INFO: Byte = 0x27
        const val SUPPORTS_VOLUME: Byte = 0x8D.toByte()
        const val VOLUME: Byte = 0x8E.toByte()
        const val CONFIG: Byte = 0xF7.toByte()
    }
}
