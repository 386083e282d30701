package glass.relay.bridge.computers

import org.json.JSONObject

/**
 * A verb the phone may send about a joined computer. [payload] builds the JSON body for it.
 */
enum class ComputerVerb(val wire: String) {
    List("list"),
    Allow("allow"),
    Close("close"),
    Remove("remove");

    /** Compose the body; blank selectors are omitted. */
    fun payload(computer: String = "", connector: String = "", half: String = ""): JSONObject {
        // Remove sends the computer trimmed but not lowercased, and includes it even when blank.
        if (this == Remove) return JSONObject().put("command", wire).put("computer", computer.trim())
        val o = JSONObject().put("command", wire)
        named(computer)?.let { o.put("computer", it) }
        // List carries only the computer selector; connector and half are ignored.
        if (this == List) return o
        named(connector)?.let { o.put("connector", it) }
        named(half)?.let { o.put("half", it) }
        return o
    }

    private fun named(value: String): String? = value.trim().lowercase().takeIf { it.isNotEmpty() }
}
