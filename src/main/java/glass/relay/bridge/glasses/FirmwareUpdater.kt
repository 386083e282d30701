package glass.relay.bridge.glasses

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Installs one firmware image over a [FirmwareChannel]: start, describe,
 * send 182-byte packets, validate, activate - each step but the last acknowledged.
 *
 * [pause] is the gap between packets.
 */
class FirmwareUpdater(
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {

    data class Progress(val packetsSent: Int, val totalPackets: Int) {
        /**
         * Integer division truncates, e.g. 1 of 3 gives 33, and zero packets gives 0.
         */
        val percent: Int
            get() = if (totalPackets == 0) 0 else packetsSent * 100 / totalPackets
    }

    /**
     * Install [image]. [deviceModel] is what the glasses reported; the image's
     * target is checked against it. A [batteryPercent] below
     * [MINIMUM_BATTERY_PERCENT] is refused before anything is sent; [charging]
     * only appears in that refusal. [onProgress], when given, is told after
     * every acknowledged packet and once more when the image is activated.
     */
    @Throws(FirmwareFault::class)
    suspend fun update(
        image: FirmwareImage,
        channel: FirmwareChannel,
        deviceModel: String?,
        batteryPercent: Int?,
        charging: Boolean = false,
        onProgress: ((Progress) -> Unit)? = null,
    ) {
        // Both checks run before any exchange, so a refusal leaves the glasses untouched.
        if (!image.matches(deviceModel)) {
            throw FirmwareFault(
                FirmwareFault.Code.Unsupported,
                UpdateWords.ForModel(image.targetModel),
                "image ${image.name} targets ${image.targetModel}; " +
                    "the glasses report $deviceModel. Refused before sending a byte.",
            )
        }
        // A null battery level skips this check.
        if (batteryPercent != null && batteryPercent < MINIMUM_BATTERY_PERCENT) {
            throw FirmwareFault(
                FirmwareFault.Code.LowBattery,
                UpdateWords.NeedsCharge,
                "battery $batteryPercent%, charging $charging; " +
                    "the firmware refuses below $MINIMUM_BATTERY_PERCENT%",
            )
        }

        channel.exchange(Dfu.startRequest(), Dfu.Operation.Start.raw, TIMEOUT_MS).also {
            expectOk(it, "start")
        }
        channel.exchange(
            Dfu.initializeRequest(size = image.file.size.toLong(), crc16 = image.crc16, sum16 = image.getSum16()),
            Dfu.Operation.Initialize.raw,
            TIMEOUT_MS,
        ).also { expectOk(it, "the image description") }

        // Packets carry at most 182 bytes of the whole image file each, as described above.
        val body = image.file.map { it.toInt() and 0xFF }
        // Rounds up, e.g. 365 bytes gives (365 + 181) / 182 = 3 packets. An empty body still
        // counts as 1, so the final progress report reads 1 of 1 even though no packet is sent.
        val totalPackets = maxOf(1, (body.size + 182 - 1) / 182)
        var base = 0
        var sent = 0

        var offset = 0
        while (offset < body.size) {
            // Cancellation is checked only between packets, never during a packet's exchange or
            // its resends.
            coroutineContext.ensureActive()
            val end = minOf(offset + 182, body.size)
            val request = Dfu.packetRequest(base, body.subList(offset, end))
            var resends = 0
            while (true) {
                val reply = channel.exchange(request, Dfu.Operation.Packet.raw, TIMEOUT_MS)
                when (Dfu.ack(reply)) {
                    Dfu.Ack.Ok -> break
                    Dfu.Ack.Resend -> {
                        resends += 1
                        // The third resend request for the same packet fails the update, so one
                        // packet is sent at most three times.
                        if (resends >= 3) {
                            throw FirmwareFault(
                                FirmwareFault.Code.TransferFailed,
                                UpdateWords.SamePart,
                                "packet $base requested again $resends times",
                            )
                        }
                    }
                    else -> throw failure(reply, "packet $base")
                }
            }
            // The packet number wraps at 16 bits, so the packet after 65535 goes out as 0; it
            // counts packets, not bytes.
            base = (base + 1) and 0xFFFF
            sent += 1
            onProgress?.invoke(Progress(sent, totalPackets))
            // No pause follows the last packet, so validation starts right after it.
            if (offset + 182 < body.size) pause(20L)
            offset = end
        }

        channel.exchange(Dfu.validateRequest(), Dfu.Operation.Validate.raw, VALIDATE_TIMEOUT_MS)
            .also { expectOk(it, "validation") }

        // Activate is not acknowledged, so it is only written.
        channel.write(Dfu.activateRequest())

        // Reported after activate is only written, so it doesn't confirm that the glasses took it.
        onProgress?.invoke(Progress(totalPackets, totalPackets))
    }

    private fun expectOk(reply: LargeData.Frame, step: String) {
        val ack = Dfu.ack(reply)
        if (ack == Dfu.Ack.Ok) return
        if (ack == Dfu.Ack.Resend) {
            // A resend request only makes sense for packets.
            throw FirmwareFault(
                FirmwareFault.Code.TransferFailed,
                UpdateWords.CouldNotRead(step),
                "reply carried 0x02 on a non-packet operation",
            )
        }
        throw failure(reply, step)
    }

    // Only statuses 3, 6 and 7 get their own codes; every other status counts as a failed
    // transfer.
    private fun failure(reply: LargeData.Frame, step: String): FirmwareFault = when (val ack = Dfu.ack(reply)) {
        is Dfu.Ack.Failure -> FirmwareFault(
            when (ack.status) {
                3 -> FirmwareFault.Code.DeviceBusy
                6 -> FirmwareFault.Code.LowBattery
                7 -> FirmwareFault.Code.Unsupported
                else -> FirmwareFault.Code.TransferFailed
            },
            ack.words,
            "status 0x%02X refusing %s".format(ack.status, step),
        )
        else -> FirmwareFault(
            FirmwareFault.Code.TransferFailed,
            UpdateWords.Unreadable(step),
            "command 0x%02X, %d-byte payload, checksum %s".format(
                reply.command, reply.payload.size, if (reply.checksumOK) "ok" else "bad",
            ),
        )
    }

    companion object {
        /** Firmware refuses the image below this battery level. */
        const val MINIMUM_BATTERY_PERCENT = 30
        const val TIMEOUT_MS = 10_000
        const val VALIDATE_TIMEOUT_MS = 30_000
    }
}
