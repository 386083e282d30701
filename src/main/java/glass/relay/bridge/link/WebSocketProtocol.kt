package glass.relay.bridge.link

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

/**
 * The WebSocket wire (RFC 6455) as this client speaks it: the opening handshake,
 * frames out (always masked) and frames in, and what a refusal's words mean.
 */
object WebSocketProtocol {

    /** The other end broke the protocol, or the socket can no longer carry a frame. */
    class ProtocolException(message: String, cause: Throwable? = null) : IOException(message, cause)

    const val CONTINUATION = 0x0
    const val TEXT = 0x1
    const val BINARY = 0x2
    const val CLOSE = 0x8
    const val PING = 0x9
    const val PONG = 0xA

    /** No close code was given. */
    const val NO_STATUS = 1005

    /** The connection was lost without a close frame. */
    const val ABNORMAL = 1006

    /** The largest message this client reads. */
    const val MAX_MESSAGE_BYTES = 16 * 1024 * 1024

    private const val ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    private val random = SecureRandom()

    /** One frame read off the wire. */
    class Frame(val fin: Boolean, val opcode: Int, val payload: ByteArray)

    /** A fresh `Sec-WebSocket-Key`. */
    fun newKey(): String = ByteArray(16).also(random::nextBytes).let { Base64.getEncoder().encodeToString(it) }

    /** The `Sec-WebSocket-Accept` the server must answer [key] with. */
    fun accept(key: String): String = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).toByteArray(Charsets.US_ASCII)),
    )

    /** The opening request for [target] (path and query) on [host]. */
    fun handshake(host: String, target: String, key: String, headers: Map<String, String>): ByteArray {
        val b = StringBuilder("GET $target HTTP/1.1\r\n")
            .append("Host: $host\r\n")
            .append("Upgrade: websocket\r\n")
            .append("Connection: Upgrade\r\n")
            .append("Sec-WebSocket-Key: $key\r\n")
            .append("Sec-WebSocket-Version: 13\r\n")
        for ((name, value) in headers) b.append(name).append(": ").append(value).append("\r\n")
        return b.append("\r\n").toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Reads the server's answer to the handshake and checks it switched protocols for [key].
     * Throws with the status line when it did not.
     */
    @Throws(IOException::class)
    fun readUpgrade(input: InputStream, key: String) {
        val lines = ArrayList<String>()
        val line = StringBuilder()
        var total = 0
        while (true) {
            val c = input.read()
            if (c < 0) throw ProtocolException("the connection ended during the handshake")
            if (++total > 16 * 1024) throw ProtocolException("handshake answer too long")
            if (c == '\n'.code) {
                val text = line.toString().trimEnd('\r')
                line.setLength(0)
                if (text.isEmpty()) break
                lines.add(text)
            } else {
                line.append(c.toChar())
            }
        }
        val status = lines.firstOrNull().orEmpty()
        val code = status.split(' ').getOrNull(1)?.toIntOrNull()
        if (code != 101) throw ProtocolException("HTTP ${status.substringAfter(' ', status)}".trim())
        val accept = lines.drop(1).firstOrNull { it.substringBefore(':').trim().equals("Sec-WebSocket-Accept", true) }
            ?.substringAfter(':')?.trim()
        if (accept != accept(key)) throw ProtocolException("the server did not accept the key")
    }

    /** A whole client frame: FIN set, payload masked. */
    fun frame(opcode: Int, payload: ByteArray): ByteArray {
        val n = payload.size
        val head = when {
            n < 126 -> byteArrayOf((0x80 or opcode).toByte(), (0x80 or n).toByte())
            n < 65_536 -> byteArrayOf((0x80 or opcode).toByte(), (0x80 or 126).toByte(), (n shr 8).toByte(), n.toByte())
            else -> ByteArray(10).also { h ->
                h[0] = (0x80 or opcode).toByte()
                h[1] = (0x80 or 127).toByte()
                for (i in 0 until 8) h[9 - i] = (n.toLong() shr (8 * i)).toByte()
            }
        }
        val mask = ByteArray(4).also(random::nextBytes)
        val out = ByteArray(head.size + 4 + n)
        head.copyInto(out)
        mask.copyInto(out, head.size)
        for (i in 0 until n) out[head.size + 4 + i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
        return out
    }

    /** The body of a close frame. */
    fun closePayload(code: Int, reason: String): ByteArray {
        // A control frame holds at most 125 bytes, two of them the code.
        val words = reason.toByteArray(Charsets.UTF_8).let { if (it.size > 123) it.copyOf(123) else it }
        return byteArrayOf((code shr 8).toByte(), code.toByte()) + words
    }

    /** The code and reason a close frame's body carries. */
    fun closeOf(payload: ByteArray): Pair<Int, String> {
        if (payload.size < 2) return NO_STATUS to ""
        val code = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        return code to String(payload, 2, payload.size - 2, Charsets.UTF_8)
    }

    /** Reads one frame. A server frame must not be masked. */
    @Throws(IOException::class)
    fun read(input: InputStream): Frame {
        val b0 = input.read()
        val b1 = input.read()
        if (b0 < 0 || b1 < 0) throw ProtocolException("the connection ended")
        if (b1 and 0x80 != 0) throw ProtocolException("the server masked a frame")
        var length = (b1 and 0x7F).toLong()
        if (length == 126L) length = ((readByte(input) shl 8) or readByte(input)).toLong()
        else if (length == 127L) {
            length = 0
            repeat(8) { length = (length shl 8) or readByte(input).toLong() }
        }
        if (length < 0 || length > MAX_MESSAGE_BYTES) throw ProtocolException("frame too large: $length bytes")
        val payload = ByteArray(length.toInt())
        var at = 0
        while (at < payload.size) {
            val n = input.read(payload, at, payload.size - at)
            if (n < 0) throw ProtocolException("the connection ended inside a frame")
            at += n
        }
        return Frame(fin = b0 and 0x80 != 0, opcode = b0 and 0x0F, payload = payload)
    }

    private fun readByte(input: InputStream): Int {
        val b = input.read()
        if (b < 0) throw ProtocolException("the connection ended inside a frame header")
        return b
    }

    /**
     * Whether the words a refused dial or a close came with say the token was refused:
     * an HTTP 401 or 403 answer to the handshake, or the relay saying so.
     */
    fun meansTokenRefused(reason: String): Boolean {
        val r = reason.lowercase(Locale.ROOT)
        return r.startsWith("http 401") || r.startsWith("http 403") ||
            "unauthorized" in r || "forbidden" in r || "token refused" in r || "invalid token" in r
    }
}
