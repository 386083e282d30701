package glass.relay.bridge.computers

import org.json.JSONArray
import org.json.JSONObject

data class ComputerConnectorRow(
    val connector: String,
    val read: Boolean,
    val write: Boolean,
    /** Where this connector writes, as sent in `write`; empty when absent. */
    val writeOpens: String,
) {
    companion object {
        /** Reads `read` / `write` from the last `:`-separated part of each
         *  entry in `scopes`; anything else is ignored. Revoked rows and rows
         *  without a name decode to null. */
        fun decode(value: JSONObject?): ComputerConnectorRow? {
            value ?: return null
            // `connector` wins over `name`; a non-string or empty value counts as absent.
            val connector = (value.opt("connector") as? String)?.takeIf { it.isNotEmpty() }
                ?: (value.opt("name") as? String)?.takeIf { it.isNotEmpty() }
                ?: return null
            // A revoked row is dropped even when its scopes grant access.
            if (value.optBoolean("revoked", false)) return null
            val scopes = value.optJSONArray("scopes") ?: JSONArray()
            var read = false
            var write = false
            for (i in 0 until scopes.length()) {
                val scope = scopes.opt(i) as? String ?: continue
                // Only the last part counts, case-insensitively: "files:Write" sets write. A scope
                // without `:` is compared whole; unknown values set nothing.
                when (scope.split(':').last().lowercase()) {
                    "read" -> read = true
                    "write" -> write = true
                }
            }
            return ComputerConnectorRow(
                connector = connector,
                read = read,
                write = write,
                writeOpens = value.optString("write", ""),
            )
        }
    }
}
