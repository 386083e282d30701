package glass.relay.bridge.accounts

import org.json.JSONObject

/**
 * One observed-but-unconnected product: the connector's id, its display
 * `title`, and the plain-language evidence sentence for the proposal. Decoded
 * strictly: a proposal without both a connector id and evidence is rejected
 * (null).
 */
data class ConnectorProposalRow(
    val id: ConnectorID,
    val title: String,
    val evidence: String,
    val opens: String = "",
    val scopes: List<String> = emptyList(),
    val episodes: Int = 0,
) {
    companion object {
        /**
         * Strict decode of one proposed connector payload: a malformed
         * proposal is rejected rather than rendered half-formed. The evidence
         * sentence is mandatory.
         *
         * @param o The proposed connector's JSON object, or null.
         * @return The decoded row, or null when identity or evidence is missing
         * or unparseable.
         */
        fun decode(o: JSONObject?): ConnectorProposalRow? {
            if (o == null) return null
            val id = ConnectorID.parse(o.str("connector")) ?: return null
            // Empty evidence counts as missing, so a proposal is never built without its sentence.
            val evidence = o.str("evidence").nonEmpty() ?: return null
            // Only id and evidence are required; an empty title falls back to the connector kind,
            // and absent opens, scopes or episodes take their defaults.
            return ConnectorProposalRow(
                id = id,
                title = o.str("title").nonEmpty() ?: id.kind,
                evidence = evidence,
                opens = o.str("opens").orEmpty(),
                scopes = o.optJSONArray("scopes").strings(),
                episodes = o.long("episodes")?.toInt() ?: 0,
            )
        }
    }
}
