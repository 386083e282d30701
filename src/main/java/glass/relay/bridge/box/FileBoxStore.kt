package glass.relay.bridge.box

import glass.relay.bridge.link.LinkConfig
import glass.relay.bridge.link.endpoints
import java.io.File
import java.io.IOException
import java.util.Properties

/**
 * A [BoxStore] kept in one small file: the box id, its relay host, its token and the account it
 * was paired for. Every write replaces the file whole, so a crash leaves the old pairing or the
 * new one, never half of each.
 */
class FileBoxStore(private val file: File) : BoxStore {

    private val lock = Any()
    private var values: Properties = load()

    override val boxId: String?
        get() = read(BOX_ID)

    /** The relay host the stored box sits behind. */
    val relayHost: String?
        get() = read(RELAY_HOST)

    /** The box token this phone dials with. */
    val token: String?
        get() = read(TOKEN)

    override var pairedFor: String?
        get() = read(PAIRED_FOR)
        set(value) {
            synchronized(lock) {
                val next = copy()
                if (value.isNullOrEmpty()) next.remove(PAIRED_FOR) else next[PAIRED_FOR] = value
                write(next)
            }
        }

    override val pairing: BoxPairing
        get() = synchronized(lock) { BoxPairing.of(values.getProperty(RELAY_HOST), values.getProperty(TOKEN)) }

    /** The stored box, or null when no box id and relay host are stored. */
    val record: BoxRecord?
        get() = synchronized(lock) {
            val id = values.getProperty(BOX_ID)?.takeIf { it.isNotEmpty() } ?: return null
            val host = values.getProperty(RELAY_HOST)?.takeIf { it.isNotEmpty() } ?: return null
            BoxRecord(id, host)
        }

    /** What the link dials with, or null until a pairing can dial. */
    fun linkConfig(): LinkConfig? = synchronized(lock) {
        if (!pairing.canDial) return null
        val box = record ?: return null
        val addresses = endpoints(box.address)
        if (addresses.isEmpty()) return null
        LinkConfig(addresses, values.getProperty(TOKEN), boxKey = "")
    }

    override fun apply(record: BoxRecord, token: String): Boolean = synchronized(lock) {
        if (record.boxId.isEmpty() || record.relayHost.isEmpty() || token.isEmpty()) return false
        val next = copy()
        // Another box's pairing is not this one's: the account it was made for goes with it.
        if (next.getProperty(BOX_ID) != record.boxId) next.remove(PAIRED_FOR)
        next[BOX_ID] = record.boxId
        next[RELAY_HOST] = record.relayHost
        next[TOKEN] = token
        write(next)
    }

    override fun clear() {
        synchronized(lock) {
            values = Properties()
            file.delete()
        }
    }

    private fun read(key: String): String? = synchronized(lock) { values.getProperty(key)?.takeIf { it.isNotEmpty() } }

    private fun copy(): Properties = Properties().also { it.putAll(values) }

    /** Writes [next] beside the file and moves it into place; true when it is kept. */
    private fun write(next: Properties): Boolean {
        val part = File(file.path + ".part")
        return try {
            file.parentFile?.mkdirs()
            part.outputStream().use { next.store(it, null) }
            if (!part.renameTo(file)) {
                part.delete()
                return false
            }
            values = next
            true
        } catch (e: IOException) {
            part.delete()
            false
        }
    }

    private fun load(): Properties = Properties().also { p ->
        try {
            if (file.isFile) file.inputStream().use(p::load)
        } catch (e: IOException) {
            // An unreadable file reads as nothing paired.
            p.clear()
        } catch (e: IllegalArgumentException) {
            p.clear()
        }
    }

    private companion object {
        const val BOX_ID = "box_id"
        const val RELAY_HOST = "relay_host"
        const val TOKEN = "token"
        const val PAIRED_FOR = "paired_for"
    }
}
