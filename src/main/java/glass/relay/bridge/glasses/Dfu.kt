package glass.relay.bridge.glasses

/**
 * The wire format of the glasses' firmware update service, framed with
 * [LargeData].
 */
object Dfu {

    /** The only firmware image kind ever sent. */
    const val FIRMWARE_TYPE_APPLICATION: Int = 0x01

    /** The most file data a packet may carry. */
    const val PACKET_SIZE: Int = 182

    /** How many times a packet is sent. */
    const val PACKET_ATTEMPTS: Int = 3

    /** The pause between sends of a packet. */
    const val PACKET_GAP_MS: Long = 20

    /**
     * The commands of the update service, and the command byte of every
     * request and reply.
     */
    enum class Operation(val raw: Int) {
        /**
         * These raw values are the command bytes sent, and ack() matches reply commands against
         * them.
         */
        Start(0x01),
        Initialize(0x02),
        Packet(0x03),
        Validate(0x04),
        Activate(0x05),
        CheckStatus(0x06),
    }

    /** A reply's verdict. */
    sealed interface Ack {
        data object Ok : Ack
        /** The glasses ask for the packet again. */
        data object Resend : Ack
        data class Failure(val status: Int) : Ack {
            val words: UpdateWords
                get() = when (status) {
                    0x01, 0x02 -> UpdateWords.CouldNotReadFile
                    0x03 -> UpdateWords.Restart
                    0x04, 0x05 -> UpdateWords.RefusedLeaveOnCharge
                    0x06 -> UpdateWords.NeedsCharge
                    0x07 -> UpdateWords.DifferentModel
                    else -> UpdateWords.Refused
                }
        }
    }

    /** Begin an update. */
    fun startRequest(): List<Int> = LargeData.encode(Operation.Start.raw)

    /**
     * The metadata: the image [type], its size, and its two checksums, each
     * little-endian.
     */
    fun initializeRequest(
        type: Int = FIRMWARE_TYPE_APPLICATION,
        size: Long,
        crc16: Int,
        sum16: Int,
    ): List<Int> = LargeData.encode(
        Operation.Initialize.raw,
        listOf(
            type,
            (size and 0xFF).toInt(),
            ((size ushr 8) and 0xFF).toInt(),
            ((size ushr 16) and 0xFF).toInt(),
            ((size ushr 24) and 0xFF).toInt(),
            crc16 and 0xFF,
            (crc16 ushr 8) and 0xFF,
            sum16 and 0xFF,
            (sum16 ushr 8) and 0xFF,
        ),
    )

    /** Check that everything arrived. */
    fun validateRequest(): List<Int> = LargeData.encode(Operation.Validate.raw)

    /** Activate the received image. */
    fun activateRequest(): List<Int> = LargeData.encode(Operation.Activate.raw)

    /** Ask for the update status. */
    fun statusRequest(): List<Int> = LargeData.encode(Operation.CheckStatus.raw)

    /**
     * One packet of at most [PACKET_SIZE] bytes, led by its two-byte
     * little-endian serial number.
     */
    fun packetRequest(serial: Int, data: List<Int>): List<Int> {
        // The two serial bytes come on top of this, so a full packet's payload is 184 bytes.
        require(data.size <= PACKET_SIZE) { "a ${data.size}-byte packet exceeds the $PACKET_SIZE-byte ceiling" }
        return LargeData.encode(
            Operation.Packet.raw,
            listOf(serial and 0xFF, (serial ushr 8) and 0xFF) + data,
        )
    }

    /** Read a reply frame's verdict, or null when it is none of this service's. */
    fun ack(frame: LargeData.Frame): Ack? {
        if (!frame.checksumOK) return null
        // A reply to a command not listed here gives null rather than a failure.
        if (Operation.entries.none { it.raw == frame.command }) return null
        val status = frame.payload.firstOrNull() ?: return null
        return when {
            status == 0 -> Ack.Ok
            // Status 0x02 means resend only in a Packet reply; for any other command it is treated
            // as a failure.
            status == 0x02 && frame.command == Operation.Packet.raw -> Ack.Resend
            // A failure's own code is the second payload byte; a non-zero status with nothing
            // after it gives null.
            frame.payload.size > 1 -> Ack.Failure(frame.payload[1])
            else -> null
        }
    }
}
