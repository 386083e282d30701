package com.galvozo.devicemanager

import android.os.Looper
import com.galvozo.devicemanager.cmd.request.GlassCameraTurnOnRequest
import com.galvozo.devicemanager.cmd.request.GlassConfigRequest
import com.galvozo.devicemanager.cmd.request.PushTextRequest
import com.galvozo.devicemanager.cmd.request.SetWordSpeedRequest
import com.galvozo.devicemanager.models.CameraOtaStateMode
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aibuds.earphone.ABMateRepository
import com.pritezo.aibuds.earphone.DefaultDeviceCommManager
import com.pritezo.aibuds.earphone.SetWordSpeedRequestCallback
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The glasses' command protocol end to end: ABMateManager builds a request, DeviceCommManager frames
 * it for the link, and what the glasses send back runs through PacketParser, the payload handler
 * of its opcode and the request's callback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceCommManagerTest {

    private val written = ArrayList<ByteArray>()
    private lateinit var comm: DefaultDeviceCommManager
    private lateinit var repository: ABMateRepository
    private lateinit var manager: ABMateManager

    @Before
    fun setUp() {
        comm = DefaultDeviceCommManager()
        comm.writer = { written.add(it) }
        repository = ABMateRepository(comm)
        manager = ABMateManager(repository)
    }

    /** A frame from the glasses: [seq][opcode][type][part][length] payload. */
    private fun fromGlasses(seq: Int, opcode: Int, type: Int, vararg payload: Int): ByteArray =
        byteArrayOf(seq.toByte(), opcode.toByte(), type.toByte(), 0, payload.size.toByte()) +
            ByteArray(payload.size) { payload[it].toByte() }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun turnOnCameraSendsTheModeAndHandsBackTheGlassesStatus() {
        var status: Int? = null
        var failed = false
        manager.turnOnCamera(GlassCameraTurnOnRequest.MODE_AI.toInt(), { status = it }, { failed = true })

        // Request 0xE1 in one frame: sequence 0, type 1 (request), part 0, one payload byte, mode 1.
        assertEquals(1, written.size)
        assertArrayEquals(bytes(0x00, 0xE1, 0x01, 0x00, 0x01, 0x01), written[0])

        // The glasses answer "busy" (1); the reply's byte goes through ByteToIntegerPayloadHandler.
        comm.onDataReceived(fromGlasses(0, 0xE1, 2, GlassCameraTurnOnRequest.REP_BUSY.toInt()))
        assertEquals(1, status)
        assertEquals(false, failed)
    }

    @Test
    fun setGlassVolumeSendsOneTlvEntryUnderTheVolumeKey() {
        var confirmed = false
        manager.setGlassVolume(1, 40, { confirmed = true }, {})

        // Config 0xF7 carries the entry [0x8E][2][kind 1][volume 40].
        assertArrayEquals(bytes(0x00, 0xF7, 0x01, 0x00, 0x04, 0x8E, 0x02, 0x01, 40), written.single())

        comm.onDataReceived(fromGlasses(0, 0xF7, 2, 0x8E, 0x01, 0x01))
        assertTrue(confirmed)
    }

    @Test
    fun aWordSentInPacketsKeepsEachCharacterWhole() {
        var sent: Boolean? = null
        // maxMtu 14 leaves 4 bytes a packet: "abc", then the 4-byte emoji whole.
        manager.sendWordContentInPackets("abc\uD83D\uDE00", 14) { sent = it }
        comm.onDataReceived(fromGlasses(0, 0xF8, 2, 0x02, 0x01, 0x01))
        comm.onDataReceived(fromGlasses(1, 0xF8, 2, 0x02, 0x01, 0x01))

        assertEquals(true, sent)
        // Each frame: 5 header bytes, then the entry [0x02][length] and its text.
        assertEquals("abc\uD83D\uDE00", written.joinToString("") { String(it, 7, it.size - 7, Charsets.UTF_8) })
    }

    @Test
    fun aWordSpeedGoesOutAsOneEntryWhoseLengthCountsItsOneByte() {
        var set = false
        comm.sendRequest(SetWordSpeedRequest(3), SetWordSpeedRequestCallback({ set = true }, {}))

        // Word 0xF8 carries the entry [0x0A][1][speed 3].
        assertArrayEquals(bytes(0x00, 0xF8, 0x01, 0x00, 0x03, 0x0A, 0x01, 0x03), written.single())

        comm.onDataReceived(fromGlasses(0, 0xF8, 2, 0x0A, 0x01, 0x01))
        assertTrue(set)
    }

    @Test
    fun aPushedTextLongerThanOneEntryGoesOutInEntriesWhoseLengthsFit() {
        val payload = PushTextRequest(1, "", "a".repeat(300)).payload

        // Show text, source 1, an empty title, then the 300 bytes as 255 under key 3 and 45 under key 4.
        val a = 'a'.code.toByte()
        val expected = bytes(0x00, 0x00, 0x01, 0x01, 0x01, 0x02, 0x00, 0x03, 0xFF) + ByteArray(255) { a } +
            bytes(0x04, 45) + ByteArray(45) { a }
        assertArrayEquals(expected, payload)
    }

    @Test
    fun aReplyThatNeverComesEndsInTimeout() {
        var status: Int? = null
        var failed = false
        manager.getGlassWorkState({ status = it }, { failed = true })

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceCommManager.DEFAULT_TIMEOUT_MS + 1))
        assertTrue(failed)
        assertEquals(null, status)

        // A late reply finds no request and is only kept as the pushed work state.
        comm.onDataReceived(fromGlasses(0, 0xF6, 2, 5))
        assertEquals(null, status)
        assertEquals(5, comm.glassWorkState.value)
    }

    @Test
    fun pushesReachTheirLiveDataThroughTheirHandlers() {
        // Volume push 0x8E, three levels, parsed by GlassVolumePayloadHandler; the AI picture
        // packet 0xE3 (status 1, two bytes of picture) by AIPicPayloadHandler; the camera OTA state
        // 0xEE (failed, error 4) by CameraOtaStatePayloadHandler. Two pushes arrive in one write.
        comm.onDataReceived(fromGlasses(3, 0x8E, 3, 10, 20, 30) + fromGlasses(4, 0xE3, 3, 1, 0xFF, 0xD8))
        comm.onDataReceived(fromGlasses(5, 0xEE, 3, 0xFF, 4))

        val volume = comm.currentVolume.value!!
        assertEquals(listOf(10, 20, 30), listOf(volume.systemVolume, volume.mediaVolume, volume.callVolume))
        val picture = comm.aiPicPackage.value!!
        assertEquals(1, picture.status)
        assertArrayEquals(bytes(0xFF, 0xD8), picture.picFlow)
        val ota = repository.cameraOtaState.value!!
        assertEquals(CameraOtaStateMode.STATE_FAIL, ota.state)
        assertEquals(CameraOtaStateMode.ERROR_UPGRADE_TIMEOUT, ota.errorCode)
    }

    @Test
    fun aPayloadLongerThanAFrameGoesOutInPartsAndComesBackWhole() {
        comm.setMaxPacketSize(23) // 20 bytes an ATT write, 15 of them payload
        comm.sendRequest(GlassConfigRequest(GlassConfigRequest.CONFIG_GLASS_BRIGHTNESS, ByteArray(20) { it.toByte() }))

        // 22 payload bytes: 15 with the "more" bit in the part byte, then 7.
        assertEquals(2, written.size)
        assertEquals(0x80, written[0][3].toInt() and 0xFF)
        assertEquals(15, written[0][4].toInt())
        assertEquals(0x01, written[1][3].toInt())
        assertEquals(7, written[1][4].toInt())

        // The Wi-Fi push comes in two parts too; the repository sees it whole.
        val push = bytes(0x02, 0x06, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0x01, 0x01, 0x02)
        val first = byteArrayOf(7, 0xE6.toByte(), 3, 0x80.toByte(), 8) + push.copyOfRange(0, 8)
        val second = byteArrayOf(7, 0xE6.toByte(), 3, 0x01, 3) + push.copyOfRange(8, 11)
        val states = repository.wifiConfigState.test()
        comm.onDataReceived(first)
        comm.onDataReceived(second)
        states.assertValue(2)
        repository.wifiDirectAddress.test().assertValue("0A:1B:2C:3D:4E:5F")
    }
}
