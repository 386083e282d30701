package glass.relay.bridge.computers

import glass.relay.bridge.link.RelayEnvelope
import glass.relay.bridge.meet.ComputerTrust
import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable; every update returns a copy.
 */
data class ComputerBook(
    val computers: List<JoinedComputer> = emptyList(),
    val opened: ComputerScreen? = null,
    val listed: Boolean = false,
    /** Per-computer trust, keyed by the lowercased computer name. */
    val trust: Map<String, Boolean> = emptyMap(),
) {
    /**
     * Only LIST frames change the book; any other type returns this same instance.
     */
    fun apply(envelope: RelayEnvelope): ComputerBook = when (envelope.type) {
        ComputerFrame.LIST -> {
            val data = envelope.payloadObject() ?: JSONObject()
            val array = data.optJSONArray("computers") ?: JSONArray()
            // Entries that fail to decode are dropped rather than failing the whole list.
            val computers = (0 until array.length()).mapNotNull { index ->
                JoinedComputer.decode(array.optJSONObject(index))
            }
            // A missing or empty `computer` marks a roster frame, which leaves `opened` and trust
            // untouched.
            val name = data.optString("computer", "")
            if (name.isEmpty()) {
                // The fleet roster itself.
                copy(computers = computers, listed = true)
            } else {
                val isTrusted = ComputerTrust.trusted(data)
                val merged = if (isTrusted == null) {
                    // The frame said nothing about trust.
                    trust
                } else {
                    trust + (name.lowercase() to isTrusted)
                }
                // One computer's surfaces. Without `connectors`, the rows
                // already opened for this same computer are kept.
                val rows = data.opt("connectors")?.takeIf { it != JSONObject.NULL }?.let { nested ->
                    val rows = ((nested as? JSONObject)?.optJSONArray("connectors")
                        ?: JSONArray())
                    (0 until rows.length())
                        .mapNotNull { index -> ComputerConnectorRow.decode(rows.optJSONObject(index)) }
                        .sortedBy { it.connector }
                } ?: opened?.takeIf { it.computer.equals(name, ignoreCase = true) }?.rows.orEmpty()
                copy(
                    computers = computers,
                    opened = ComputerScreen(name, rows, data.optString("why", "")),
                    listed = true,
                    trust = merged,
                )
            }
        }

        else -> this
    }

    /** Back to the fleet roster it came from. */
    fun close() = copy(opened = null)

    /** Whether a computer is trusted right now, or null when unknown. */
    fun trusted(computer: String): Boolean? = trust[computer.lowercase()]

    /** The same book with one computer's trust set locally. */
    fun trusting(computer: String, on: Boolean) =
        copy(trust = trust + (computer.lowercase() to on))

    companion object {
        /** The payload asking the relay to set one computer's trust. */
        fun trustPayload(computer: String, on: Boolean): JSONObject =
            ComputerTrust.payload(
                computer = computer,
                on = on,
                copy = if (on) "meet-3" else null,
            )
    }
}
